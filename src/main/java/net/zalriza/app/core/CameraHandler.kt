/*
 * Pairs an AppCompatActivity with a TextureView and implements TextureView.SurfaceTextureListener,
 * so once set as the view's listener it receives the surface's available, size-changed, destroyed
 * and updated callbacks.
 */
package net.zalriza.app.core

import android.graphics.SurfaceTexture
import android.view.TextureView

import androidx.appcompat.app.AppCompatActivity

class CameraHandler(val activity: AppCompatActivity, val view: TextureView): TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        TODO("Not yet implemented")
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        TODO("Not yet implemented")
    }

    /**
     * The Boolean result tells TextureView whether it should release the SurfaceTexture itself
     * after this callback.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        TODO("Not yet implemented")
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        TODO("Not yet implemented")
    }

}
