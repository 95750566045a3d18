// Stand-in for the org.webrtc video classes (Google WebRTC): tracks, renderer and camera capturer that move no frames and show nothing.
@file:Suppress("UNUSED_PARAMETER")

package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** Something a VideoTrack renders into; no frames are ever delivered. */
interface VideoSink

abstract class MediaStreamTrack internal constructor() {
    open fun dispose() {}
}

class VideoTrack internal constructor() : MediaStreamTrack() {
    /**
     * Null is ignored here, whereas WebRTC throws IllegalArgumentException for a null sink.
     */
    fun addSink(sink: VideoSink?) {}
    fun removeSink(sink: VideoSink) {}
}

class MediaStream internal constructor(videoTrack: VideoTrack) {
    @JvmField
    val videoTracks: List<VideoTrack> = listOf(videoTrack)
}

/** An empty view that stands where the video would be drawn. */
open class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), VideoSink {
    fun setMirror(mirror: Boolean) {}
    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) {}
    fun release() {}
}

class CapturerObserver internal constructor()

class VideoSource internal constructor() {
    val capturerObserver = CapturerObserver()
    fun dispose() {}
}

class SurfaceTextureHelper private constructor() {
    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }

    fun dispose() {}
}

/** A camera that captures nothing. */
class VideoCapturer internal constructor() {
    val isScreencast = false
    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver?) {}
    fun startCapture(width: Int, height: Int, framerate: Int) {}
    fun stopCapture() {}
    fun dispose() {}
}

/** Two pretend cameras, "front" and "back". */
class Camera1Enumerator(captureToTexture: Boolean) {
    /**
     * These names are fixed here, whereas WebRTC lists the device's actual cameras.
     */
    val deviceNames = arrayOf("front", "back")
    fun isFrontFacing(deviceName: String) = deviceName == "front"
    fun isBackFacing(deviceName: String) = deviceName == "back"
    fun createCapturer(deviceName: String, eventsHandler: Any?) = if (deviceName in deviceNames) VideoCapturer() else null
}
