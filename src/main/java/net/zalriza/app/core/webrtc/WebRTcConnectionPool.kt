/*
 * Keeps one WebRTC peer connection per remote uid and direction, creating each lazily through get
 * and keeping it in ConnectionStorage. Construction sets up a factory with EGL-backed codecs,
 * video-only receive constraints and a shared ICE configuration. Signaling arrives through the
 * handle methods and leaves through delegate callbacks once SDP is created or candidates are
 * gathered. The local camera track comes from startCapture and is attached to outgoing
 * connections, either when handleOfferOut first creates one or later through
 * addOwnVideoTrackToPeerConnections. Remote video tracks are kept in tracks by uid, and while
 * delegate is null every outgoing message is dropped.
 */
package net.zalriza.app.core.webrtc

import android.content.Context

import org.webrtc.Camera1Enumerator
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class WebRTcConnectionPool(val context: Context, val rootEglBase: EglBase): WebRTCConnectionHandler {

    /**
     * Receives every outgoing offer, answer and candidate, plus stream-start notices; each call
     * goes through a null-safe call, so nothing is queued while it is unset.
     */
    var delegate: WebRTCConnectionPoolDelegate? = null
    /**
     * Set by startCapture and cleared by stopOwnStream and cleanup; handleOfferOut and
     * addOwnVideoTrackToPeerConnections add it to outgoing connections.
     */
    var ownVideoTrack: VideoTrack? = null
    var videoCapturer: VideoCapturer? = null
    var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Keyed by uid and PeerConnectionType, and get is the only place here that stores a new
     * connection.
     */
    private var connections = ConnectionStorage()
    /**
     * Holds one remote track per uid no matter the connection type, so a later stream from the
     * same uid replaces the earlier entry.
     */
    var tracks = HashMap<Int, VideoTrack>()

    private var peerConnectionFactory: PeerConnectionFactory

    /**
     * One constraint set is shared by every createOffer and createAnswer call.
     */
    private var constraints = MediaConstraints()

    private var config: PeerConnection.RTCConfiguration

    init {
        val options = PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        // Initialization has to happen before the factory builder below is used.
        PeerConnectionFactory.initialize(options)

        val peerConnectionFactoryOptions = PeerConnectionFactory.Options()

        // The two true flags enable the Intel VP8 encoder and H.264 high profile, and both
        // factories share rootEglBase's context with rendering.
        val videoEncoderFactory =
            DefaultVideoEncoderFactory(rootEglBase.eglBaseContext,  true, true)

        val videoDecoderFactory =
            DefaultVideoDecoderFactory(rootEglBase.eglBaseContext)
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(peerConnectionFactoryOptions)
            .setVideoEncoderFactory(videoEncoderFactory)
            .setVideoDecoderFactory(videoDecoderFactory)
            .createPeerConnectionFactory()

        // Offers and answers ask to receive video but not audio, so this pool negotiates video
        // only.
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))

        constraints.mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))

        val stunServer: PeerConnection.IceServer = PeerConnection.IceServer("stun:stun3.l.google.com:19302")

        val turnServer: PeerConnection.IceServer = PeerConnection.IceServer("turn:turn.example:8443?transport=tcp",
            "TURN_USERNAME",
            "TURN_PASSWORD")

        val iceServerList = listOf(
            stunServer,
            turnServer
        )


        config = PeerConnection.RTCConfiguration(iceServerList)
        // MAXBUNDLE and REQUIRE put all media and RTCP on a single transport, and continual
        // gathering means onIceCandidate can keep firing for the whole life of a connection.
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        config.keyType = PeerConnection.KeyType.ECDSA;
    }



    /**
     * Returns the stored connection, or creates and stores one, so a candidate or answer for an
     * unknown uid also creates a connection. The observer captures uid and type, so candidates and
     * streams are reported for the right peer and direction.
     */
    fun get(uid: Int, type: PeerConnectionType): PeerConnection {
        val connection = connections.get(uid, type)

        if (connection != null) {
            return connection
        }

        val newConnection = peerConnectionFactory.createPeerConnection(config, object : CustomPeerConnectionObserver() {
            override fun onIceCandidate(iceCandidate: IceCandidate) {
                super.onIceCandidate(iceCandidate)
                // The candidate carries its type so that the remote side can apply it to the
                // matching connection on its end.
                delegate?.sendIceCandidate(iceCandidate, uid, type)
            }

            override fun onAddStream(mediaStream: MediaStream) {
                super.onAddStream(mediaStream)
                // A stream with no video tracks (camera off, audio only) gives null and is
                // skipped.
                val videoTrack = mediaStream.videoTracks.firstOrNull()


                if (videoTrack != null) {
                    // The track is stored before the delegate is notified, so didStartStream can
                    // already read tracks[uid].
                    tracks[uid] = videoTrack
                    delegate?.didStartStream(uid, mediaStream, type)
                }
            }
        }
        )

        connections.set(uid, type, newConnection!!)

        return newConnection
    }

    /**
     * Prefers a front-facing camera; if none yields a capturer, takes the first other device that
     * does, and returns null only when no device works. Example: devices [back0] gives a capturer
     * for back0.
     */
    private fun createFrontCameraCapturer(enumerator: Camera1Enumerator): VideoCapturer? {
        val deviceNames = enumerator.deviceNames

        // First, try to find front facing camera
        for (deviceName in deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                val videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }

        // Front facing camera not found, try something else
        for (deviceName in deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                val videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }
        return null;
    }

    /**
     * Same search as createFrontCameraCapturer, but it prefers back-facing devices first.
     */
    private fun createBackCameraCapturer(enumerator: Camera1Enumerator): VideoCapturer? {
        val deviceNames = enumerator.deviceNames

        // First, try to find back facing camera
        for (deviceName in deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                val videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }

        // Back facing camera not found, try something else
        for (deviceName in deviceNames) {
            if (!enumerator.isBackFacing(deviceName)) {
                val videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }
        return null;
    }



    /**
     * Reaches outgoing connections made while ownVideoTrack was null, because handleOfferOut adds
     * the track only when it creates a connection. The uid string is used as the stream id.
     */
    fun addOwnVideoTrackToPeerConnections() {
        connections.outgoing.forEach {
            it.value.addTrack(ownVideoTrack, listOf(it.key.toString()))
        }
    }


    /**
     * Returns the new local track, or null when no camera opened or cameraType matched neither
     * branch. Passing false to Camera1Enumerator selects byte-buffer capture rather than texture
     * capture.
     */
    fun startCapture(cameraType: ChatManager.CameraType): VideoTrack?  {
        // Stops and releases the previous capturer, its source and its capture thread before they
        // are replaced; without this the old camera stays in use.
        releaseCapture()
        if (cameraType == ChatManager.CameraType.front) {
            videoCapturer = createFrontCameraCapturer(Camera1Enumerator(false))
        } else if (cameraType == ChatManager.CameraType.back) {
            videoCapturer = createBackCameraCapturer(Camera1Enumerator(false))
        }

        if (videoCapturer != null) {
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer!!.isScreencast)
            if (videoSource != null) {
                // The helper provides the capture thread and surface texture that initialize
                // needs, and initialize must come before startCapture.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.eglBaseContext)
                videoCapturer!!.initialize(surfaceTextureHelper, context, videoSource!!.capturerObserver)
            }

        }

        // Requests 1024x720 at 30 fps, and the camera picks the closest format it supports.
        videoCapturer?.startCapture(1024, 720, 30)


        // Without a camera there is no source, and so no track.
        ownVideoTrack = videoSource?.let { peerConnectionFactory.createVideoTrack("ownStream", it) }

        return ownVideoTrack
    }

    /**
     * Only the incoming connection and the remote track for uid are torn down; an outgoing
     * connection to the same uid is kept.
     */
    fun stopStream(uid: Int) {
        tracks.remove(uid)
        connections.get(uid, PeerConnectionType.incoming)?.close()
        connections.remove(uid, PeerConnectionType.incoming)
    }

    fun stopOwnStream() {
        // The track is disposed before the connections are closed, so a later handleOfferOut adds
        // no track until startCapture runs again.
        ownVideoTrack?.dispose()
        ownVideoTrack = null

        connections.outgoing.values.forEach {
            it.close()
        }

        // Clearing the returned collection only empties storage if outgoing is the live map
        // rather than a copy.
        connections.outgoing.clear()
    }

    /**
     * Closes connections before dropping them from storage, then frees the local track and the
     * camera. The factory, config and delegate are kept, so the pool can be reused.
     */
    fun cleanup() {
        connections.closeAllConnections()
        tracks.clear()
        connections.clear()

        ownVideoTrack?.dispose()
        ownVideoTrack = null

        releaseCapture()
    }

    /**
     * The capturer is stopped before it is disposed, and the source and helper it feeds frames
     * into are released after it.
     */
    private fun releaseCapture() {
        videoCapturer?.stopCapture()
        videoCapturer?.dispose()
        videoCapturer = null
        videoSource?.dispose()
        videoSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
    }

    /**
     * Because get creates a missing connection, a candidate that arrives before its offer still
     * has a connection to go to.
     */
    override fun handleCandidate(candidate: IceCandidate, uid: Int, type: PeerConnectionType) {
        get(uid, type).addIceCandidate(candidate)
    }

    /**
     * Applies the remote offer to the incoming connection, then creates an answer; once that
     * succeeds, the answer becomes the local description and goes out through the delegate.
     */
    override fun handleOfferIn(offerIn: SessionDescription, uid: Int) {

        val connection = get(uid, PeerConnectionType.incoming)

        connection.setRemoteDescription(CustomSdpObserver(), offerIn)
        connection.createAnswer(object : CustomSdpObserver() {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                super.onCreateSuccess(sessionDescription)
                connection.setLocalDescription(CustomSdpObserver(), sessionDescription)
                delegate?.sendAnswer(sessionDescription, uid)
            }
        }, constraints)
    }

    /**
     * Both branches get the connection through get; the null check only decides whether the local
     * track is added, which happens only when the outgoing connection is new. Calling this again
     * on an existing connection makes a fresh offer.
     */
    override fun handleOfferOut(uid: Int) {
        val connection: PeerConnection
        if (connections.get(uid, PeerConnectionType.outgoing) == null) {
            connection = get(uid, PeerConnectionType.outgoing)
            if (ownVideoTrack != null) {
                connection.addTrack(ownVideoTrack, listOf(uid.toString()))
            }

        } else {
            connection = get(uid, PeerConnectionType.outgoing)
        }

        // The offer is set as the local description and sent only once creation succeeds, and
        // nothing is sent on failure.
        connection.createOffer(object : CustomSdpObserver() {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                super.onCreateSuccess(sessionDescription)
                connection.setLocalDescription(CustomSdpObserver(), sessionDescription)
                delegate?.sendOffer(sessionDescription, uid)
            }
        }, constraints)
    }

    /**
     * Finishes the handshake started by handleOfferOut by applying the remote answer to the
     * outgoing connection.
     */
    override fun handleAnswerOut(answerOut: SessionDescription, uid: Int) {
        get(uid, PeerConnectionType.outgoing).setRemoteDescription(CustomSdpObserver(), answerOut)
    }

}
