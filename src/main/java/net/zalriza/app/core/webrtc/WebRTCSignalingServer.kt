/*
 * Declares the outgoing signaling calls the pool makes: each sends an SDP answer, an SDP offer or
 * an ICE candidate meant for the peer identified by uid.
 */
package net.zalriza.app.core.webrtc

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/***
 * [WebRTcConnectionPool] Signaling Server Functions
 */
interface WebRTCSignalingServer {

    fun sendAnswer(answer: SessionDescription, uid: Int)
    fun sendOffer(offer: SessionDescription, uid: Int)
    fun sendIceCandidate(candidate: IceCandidate, uid: Int, type: PeerConnectionType)

}
