// Stand-in for com.theartofdev.edmodo.cropper.CropImage (Android Image Cropper): nothing is cropped, the image comes back as it is.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    @JvmStatic
    fun activity(uri: Uri) = ActivityBuilder(uri)

    /** The image handed back by CropImageActivity; without one, Uri.EMPTY and an error. */
    @JvmStatic
    fun getActivityResult(data: Intent?): ActivityResult {
        val uri = data?.data
        return ActivityResult(uri ?: Uri.EMPTY, if (uri == null) IllegalStateException("no image in the result") else null)
    }

    class ActivityBuilder internal constructor(private val uri: Uri) {
        /** Opens CropImageActivity for a result under CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        fun start(activity: Activity) = activity.startActivityForResult(
            Intent(activity, CropImageActivity::class.java).setData(uri), CROP_IMAGE_ACTIVITY_REQUEST_CODE
        )
    }

    class ActivityResult(val uri: Uri, val error: Exception?)
}
