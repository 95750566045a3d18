// Stand-in for org.webrtc.PeerConnectionFactory, EglBase and the default codec factories (Google WebRTC): no native code, no media.
@file:Suppress("UNUSED_PARAMETER")

package org.webrtc

import android.content.Context

/**
 * Builder setters ignore their arguments and initialize does nothing here, unlike WebRTC, where
 * initialize loads the native library that factories and peer connections need.
 */
class PeerConnectionFactory private constructor() {

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Options

    class Builder internal constructor() {
        fun setOptions(options: Options) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack()

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()

    companion object {
        @JvmStatic
        fun create() = EglBase()
    }
}

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)
