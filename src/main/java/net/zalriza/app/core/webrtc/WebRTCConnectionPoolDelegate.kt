package net.zalriza.app.core.webrtc

import org.webrtc.MediaStream

/**
 * [WebRTcConnectionPool] Delegate Functions
 */
interface WebRTCConnectionPoolDelegate: WebRTCSignalingServer {

    /***
     * Called when a remote video stream has been added to a connection
     */
    fun didStartStream(uid: Int, mediaStream: MediaStream, type: PeerConnectionType)

}
