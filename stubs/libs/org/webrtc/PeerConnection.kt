// Stand-in for org.webrtc.PeerConnection and its signalling types (Google WebRTC): signalling only, no ICE, no media.
@file:Suppress("UNUSED_PARAMETER")

package org.webrtc

import android.os.Handler
import android.os.Looper
import java.util.Locale

/**
 * createOffer/createAnswer answer with a minimal one-video-section SDP, set*Description with
 * onSetSuccess. Once both descriptions are set and the remote one sends video (no a=recvonly or
 * a=inactive, and an m=video section or type offer), the observer gets onAddStream with one
 * VideoTrack. No ICE candidates are gathered. Callbacks are posted to the main looper, as the real
 * library calls back later on its own thread; none come after close().
 */
class PeerConnection internal constructor(private val observer: Observer) {

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate) {}
        fun onAddStream(stream: MediaStream) {}
    }

    class IceServer @JvmOverloads constructor(val uri: String, val username: String = "", val password: String = "")

    enum class TcpCandidatePolicy { ENABLED, DISABLED }
    enum class BundlePolicy { BALANCED, MAXBUNDLE }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class KeyType { RSA, ECDSA }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        var bundlePolicy = BundlePolicy.BALANCED
        var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var keyType = KeyType.ECDSA
    }

    private val main = Handler(Looper.getMainLooper())
    private var hasTrack = false
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var streamAdded = false
    private var closed = false

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = create(observer, SessionDescription.Type.OFFER)

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = create(observer, SessionDescription.Type.ANSWER)

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        local = description
        post { observer.onSetSuccess() }
        addStreamIfReady()
    }

    /**
     * Any description is accepted; the library parses it and calls onSetFailure on bad SDP.
     */
    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        remote = description
        post { observer.onSetSuccess() }
        addStreamIfReady()
    }

    /**
     * Returns nothing; the library returns an RtpSender.
     */
    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>) {
        if (track != null) hasTrack = true
    }

    /**
     * Candidates are ignored; the library applies them and returns whether that worked.
     */
    fun addIceCandidate(candidate: IceCandidate) {}

    fun close() {
        closed = true
    }

    private fun create(observer: SdpObserver, type: SessionDescription.Type) {
        val sdp = listOf(
            "v=0", "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "m=video 9 UDP/TLS/RTP/SAVPF 96", "c=IN IP4 0.0.0.0", "a=mid:0",
            if (hasTrack) "a=sendonly" else "a=recvonly", "a=rtpmap:96 VP8/90000"
        ).joinToString("\r\n", postfix = "\r\n")
        post { observer.onCreateSuccess(SessionDescription(type, sdp)) }
    }

    private fun addStreamIfReady() {
        val remote = remote ?: return
        val sdp = remote.description
        if (local == null || streamAdded || "a=recvonly" in sdp || "a=inactive" in sdp) return
        if ("m=video" !in sdp && remote.type != SessionDescription.Type.OFFER) return
        streamAdded = true
        post { observer.onAddStream(MediaStream(VideoTrack())) }
    }

    private fun post(callback: () -> Unit) {
        main.post { if (!closed) callback() }
    }
}

/**
 * The library's interface also has onCreateFailure and onSetFailure.
 */
interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription) {}
    fun onSetSuccess() {}
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, ANSWER;

        companion object {
            /** "offer" or "answer"; toString() gives the upper-case name. */
            @JvmStatic
            fun fromCanonicalForm(form: String) = valueOf(form.uppercase(Locale.ROOT))
        }
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField
    val mandatory: MutableList<KeyValuePair> = ArrayList()
}
