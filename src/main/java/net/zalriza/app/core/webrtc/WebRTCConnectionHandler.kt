/*
 * Callbacks that drive WebRTC signaling per peer uid: sending and receiving offers and answers,
 * and applying ICE candidates.
 */
package net.zalriza.app.core.webrtc

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

interface WebRTCConnectionHandler {

    fun handleOfferOut(uid: Int)
    fun handleOfferIn(offerIn: SessionDescription, uid: Int)
    fun handleCandidate(candidate: IceCandidate, uid: Int, type: PeerConnectionType)
    fun handleAnswerOut(answerOut: SessionDescription, uid: Int)
}
