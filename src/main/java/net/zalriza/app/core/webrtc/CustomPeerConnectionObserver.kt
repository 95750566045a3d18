package net.zalriza.app.core.webrtc

import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

/**
 * Peer connection observer that ignores every event; subclasses override the ones they need.
 */
open class CustomPeerConnectionObserver : PeerConnection.Observer {
    /**
     * No-op, so a subclass overrides only the events it handles.
     */
    override fun onIceCandidate(iceCandidate: IceCandidate) {}

    override fun onAddStream(mediaStream: MediaStream) {}
}
