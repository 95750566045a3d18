package net.zalriza.app.core.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SDP observer that ignores every result; subclasses override the ones they need.
 */
open class CustomSdpObserver : SdpObserver {
    /**
     * No-op, so a subclass overrides only the results it handles.
     */
    override fun onCreateSuccess(sessionDescription: SessionDescription) {}

    override fun onSetSuccess() {}
}
