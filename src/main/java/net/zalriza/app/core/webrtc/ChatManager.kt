/*
 * Coordinates a chat session by pairing a signalling socket (WSConnection) with a pool of WebRTC
 * peer connections (WebRTcConnectionPool), while keeping ChatHistory and DataManager in step.
 * UI-facing methods send commands over the socket and start or stop local capture. Server messages
 * enter through didReceive, which hands each command to a handler that updates history, feeds SDP
 * and ICE data to the pool and notifies chatManagerDelegate. The pool calls back through
 * sendOffer, sendAnswer, sendIceCandidate and didStartStream, which serialize to JSON for the
 * socket or attach video tracks to the stored views. initialize registers this object as delegate
 * of both socket and pool, so their callbacks reach it only after that call; one shared instance
 * comes from getInstance.
 */
package net.zalriza.app.core.webrtc

import android.content.Context
import android.util.Log

import net.zalriza.app.core.ChatHistory
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.Status

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Serves as the delegate for both the socket and the peer-connection pool, so all signalling in
 * either direction passes through here.
 */
class ChatManager(context: Context, rootEglBase: EglBase) : WSConnection.WSConnectionDelegate, WebRTCConnectionPoolDelegate {
    /**
     * The same values name outgoing calls and the command of each incoming MessageIn; didReceive
     * routes thirteen of them and only logs the rest.
     */
    enum class Command {
        stopChat,
        sendPrivateMessage,
        initSubscribeStream,
        stopSubscribeStreamClient,
        startPublishStreamClient,
        stopPublishStreamClient,
        getHistoryByContactIds,
        notSendMessages,
        getAllStreams,
        connectFromServer,
        authError,
        unknown,
        receivePrivateMessage,
        confirmFromClient,
        paidChatStarted,
        paidChatStopped,
        warning,
        error,
        offerSubscribe,
        removeuser,
        joinuser,
        initPeerConnectionPublish,
        initPeerConnectionSubscribe,
        iceCandidateSubscribeClient,
        iceCandidatePublishClient,
        offer,
        answer,
        newStream,
        closeStream,
        receiveVideoMode,
        receiveAllStreams,
        startSubscribeStreamClient
    }

    /**
     * The string of each constant is compared with the first argument of an incoming error message
     * in handleError.
     */
    enum class ErrorCode(val errorCode: String) {
        alreadyConnected("ALREADY_CONNECTED"), noCoins("NO_COINS"), payment("PAYMENT_PROCESSING")
    }

    enum class ConnectionState {
        connected, disconnected, connecting, noCoverage
    }

    interface ChatManagerDelegate {
        fun onMessageReceivedOrSent(userId: Int)
        fun onStreamClosed(uid: Int)
        fun onAllStreamsClosed()
        fun onErrorReceived(message: ServiceMessage)
    }

    enum class CameraType { front, back }

    var chatManagerDelegate: ChatManagerDelegate? = null
    /**
     * Holds no state of its own; reads and writes go straight to the socket.
     */
    var connectionIsPaused: Boolean
        get() {
            return connection.isPaused
        }
        set(value) {
            connection.isPaused = value
        }
    /**
     * True from publishStream until unpublishStream; attachOutView refuses without it, and
     * stopActiveChat and handleClosedConnection unpublish when it is set.
     */
    var hasOwnStream = false
    /**
     * 0 until initialize, -1 after logout; sent as the uid of publish and getAllStreams calls and
     * used to ignore closeStream for the user's own stream.
     */
    var ownId: Int = 0
        private set

    /**
     * Only one incoming view is kept, so each playStream or attachInView replaces the previous
     * one; didStartStream attaches newly arrived remote tracks to it.
     */
    private var videoInView: SurfaceViewRenderer? = null
    private var videoOutView: SurfaceViewRenderer? = null

    val history: ChatHistory = ChatHistory()
    private val connection: WSConnection = WSConnection(context)
    private val webrtc: WebRTcConnectionPool = WebRTcConnectionPool(context, rootEglBase)
    private var cameraType: CameraType = CameraType.front

    /**
     * Sent as a comma-separated list by getUndeliveredMessages.
     */
    var contactIds: ArrayList<Int> = arrayListOf()
    /**
     * Maps uid to whether that stream was in the latest receiveAllStreams list; after each update
     * only entries marked true remain.
     */
    private val ladiesStreamsAvailability = HashMap<Int, Boolean>()

    fun getEglBaseContext(): EglBase.Context {
        return webrtc.rootEglBase.eglBaseContext
    }

    fun getEglBase(): EglBase {
        return webrtc.rootEglBase
    }

    /**
     * Nullable, taken as is from the socket.
     */
    val state: ConnectionState?
        get() = connection.getState()

    fun clearChatManagerDelegate() {
        this.chatManagerDelegate = null
    }

    /**
     * The socket is closed with true whenever an error code is given; with no code it closes with
     * false and nothing else happens. For noCoins the delegate gets NO_COINS_ERROR and the user is
     * marked as having no coins.
     */
    fun disconnect(error: ErrorCode? = null) {
        connection.close(error != null)
        when (error) {
            ErrorCode.alreadyConnected -> {
                this.showReconnectionAlert()
            }
            ErrorCode.noCoins -> {
                this.showAlert(ServiceMessage.NO_COINS_ERROR)
                DataManager.getInstance().markUserHasNoCoins()
            }
            ErrorCode.payment -> {
                this.showAlert(ServiceMessage.PAYMENT_ERROR)
                DataManager.getInstance().updateBalance()
            }
            else -> return

        }
    }

    /**
     * Does nothing without an outgoing view. Only the front camera is mirrored; capture restarts
     * with the new type, the view is re-added as a sink, and the pool is then asked to put its own
     * video track onto the peer connections again.
     */
    fun switchCamera() {
        this.videoOutView ?: return

        when (cameraType) {
            CameraType.back -> {
                cameraType = CameraType.front
                this.videoOutView?.setMirror(true)
            }
            CameraType.front -> {
                cameraType = CameraType.back
                this.videoOutView?.setMirror(false)
            }
        }

        webrtc.startCapture(cameraType)?.addSink(this.videoOutView)
        webrtc.addOwnVideoTrackToPeerConnections()
    }

    fun unpause() {
        connection.isPaused = false
    }

    /**
     * Local chats and streams are torn down at once through handleClosedConnection instead of
     * waiting for didDisconnect.
     */
    fun suspend() {
        connection.suspend()
        handleClosedConnection()
    }

    fun resume() {
        connection.resume()
    }

    fun connect() {
        connection.connect()
    }

    /**
     * Signs the user in to the chat: the socket is created for this id and its events, like those
     * of the peer connections, come back to this manager.
     */
    fun initialize(uid: Int) {
        ownId = uid
        connection.delegate = this
        webrtc.delegate = this
        connection.initialize(uid)
    }

    /**
     * Resets local flags and stream availability before cleaning up the pool and then the socket.
     */
    fun logout() {
        ownId = -1
        hasOwnStream = false
        ladiesStreamsAvailability.clear()
        webrtc.cleanup()
        connection.cleanup()
    }

    companion object {
        private var chatManager: ChatManager? = null

        /**
         * Creates the instance only once; on later calls both arguments are ignored. A null
         * rootEglBase throws only while no instance exists yet.
         */
        fun getInstance(context: Context, rootEglBase: EglBase?): ChatManager {
            if (chatManager == null) {
                if (rootEglBase == null) throw NullPointerException("rootEglBase must not be null")

                chatManager = ChatManager(context, rootEglBase)
            }

            return chatManager!!
        }
    }

    private fun showAlert(message: ServiceMessage) {
        this.chatManagerDelegate?.onErrorReceived(message)
    }

    private fun showReconnectionAlert() {
        this.chatManagerDelegate?.onErrorReceived(ServiceMessage.RECONNECT_ERROR)
    }

    /**
     * The message is written to history and the conversation approved straight after the call,
     * without waiting for any reply from the server.
     */
    fun sendMessage(text: String, uid: Int) {
        connection.call(Command.sendPrivateMessage, uid, text)
        history.addOutgoingMessage(text, uid)
        history.approve(uid)
        this.chatManagerDelegate?.onMessageReceivedOrSent(uid)
    }

    /**
     * A conversation with status none stops here, but an unknown uid (null conversation) goes on
     * and still sends stopChat. A video conversation drops its subscription first, and the user's
     * own stream is unpublished whichever chat is stopped.
     */
    fun stopActiveChat(uid: Int) {
        val conversation = history.get(uid)

        if (conversation?.status == Status.none) {
            return
        }

        if (conversation?.status == Status.video) {
            stopStream(uid)
        }

        if (hasOwnStream) {
            unpublishStream()
        }

        connection.call(Command.stopChat, uid)
        this.chatManagerDelegate?.onMessageReceivedOrSent(uid)
    }

    /**
     * Marks the conversation as carrying video, both in history and in DataManager.
     */
    private fun prepareConversationForStream(uid: Int) {
        history.addStream(uid)
        DataManager.getInstance().conversationStartVideo(uid)
    }

    /**
     * An existing track for uid is shown at once; otherwise the server is asked to start the
     * subscription, and the track later reaches the view stored here through handleOffer and then
     * didStartStream.
     */
    fun playStream(uid: Int, view: SurfaceViewRenderer) {
        videoInView = view

        if (webrtc.tracks[uid] != null) {
            prepareConversationForStream(uid)
            attachInView(uid, view)
        } else {
            connection.call(Command.initSubscribeStream, uid)
        }
    }

    /**
     * The view is mirrored and capture started with the current cameraType; hasOwnStream is set
     * even when startCapture returns null.
     */
    fun publishStream(view: SurfaceViewRenderer) {
        this.videoOutView = view
        this.videoOutView?.setMirror(true)

        connection.call(Command.startPublishStreamClient, ownId)
        DataManager.getInstance().setCamStatus(true)

        webrtc.startCapture(cameraType)?.addSink(this.videoOutView)
        hasOwnStream = true
    }

    /**
     * Capture stops locally before the server is told, with ownId as the uid.
     */
    fun unpublishStream() {
        webrtc.stopOwnStream()
        hasOwnStream = false

        DataManager.getInstance().setCamStatus(false)

        connection.call(Command.stopPublishStreamClient, ownId)
    }

    /**
     * Without a pool track for uid nothing is done, so no stopSubscribeStreamClient call is sent
     * either.
     */
    fun stopStream(uid: Int) {
        if (webrtc.tracks[uid] == null) {
            return
        }

        webrtc.stopStream(uid)
        this.history.stopStream(uid)
        DataManager.getInstance().conversationStopVideo(uid)
        connection.call(Command.stopSubscribeStreamClient, uid);
    }


    /**
     * The stored view field is cleared even when there is no track to detach, so a later
     * didStartStream for that direction has no view to draw on.
     */
    fun detachViewFromStream(uid: Int, type: PeerConnectionType) {
        var view: SurfaceViewRenderer?
        var videoTrack: VideoTrack?

        if (type == PeerConnectionType.outgoing) {
            videoTrack = this.webrtc.ownVideoTrack
            view = this.videoOutView
            this.videoOutView = null
        } else {
            videoTrack = this.webrtc.tracks[uid]
            view = this.videoInView
            this.videoInView = null
        }

        if (view == null || videoTrack == null) {
            return
        }

        videoTrack.removeSink(view)
    }

    /**
     * The view is stored and unmirrored before the track lookup, so on false it is still
     * remembered and a later didStartStream will attach to it.
     */
    fun attachInView(uid: Int, view: SurfaceViewRenderer): Boolean {
        this.videoInView = view
        this.videoInView?.setMirror(false)
        val videoTrack: VideoTrack = webrtc.tracks[uid] ?: return false

        videoTrack.addSink(view)
        return true
    }

    /**
     * Mirroring follows the current camera: front is mirrored, back is not.
     */
    fun attachOutView(view: SurfaceViewRenderer): Boolean {
        if (!hasOwnStream) {
            return false
        }

        this.videoOutView = view

        when (cameraType) {
            CameraType.front -> {
                this.videoOutView?.setMirror(true)
            }
            CameraType.back -> {
                this.videoOutView?.setMirror(false)
            }
        }

        val videoTrack = webrtc.ownVideoTrack ?: return false;

        videoTrack.addSink(view)
        return true
    }


    /**
     * Candidates of incoming (subscribe) connections go out as iceCandidateSubscribeClient, those
     * of outgoing (publish) ones as iceCandidatePublishClient.
     */
    override fun sendIceCandidate(candidate: org.webrtc.IceCandidate, uid: Int, type: PeerConnectionType) {
        var command: Command = Command.iceCandidatePublishClient;
        if (type == PeerConnectionType.incoming) {
            command = Command.iceCandidateSubscribeClient;
        }
        connection.call(command, uid, convertIceCandidateToString(candidate));
    }

    /**
     * Uses the key names that handleIceCandidateSubscribe and handleIceCandidatePublish read back.
     */
    private fun convertIceCandidateToString(candidate: IceCandidate): String {
        val json = JSONObject()
        json.put("candidate", candidate.sdp)
        json.put("sdpMid", candidate.sdpMid)
        json.put("sdpMLineIndex", candidate.sdpMLineIndex)
        return json.toString()
    }

    /**
     * The type is lowercased, so OFFER becomes "offer", the form that fromCanonicalForm parses in
     * handleOffer.
     */
    override fun sendOffer(offer: SessionDescription, uid: Int) {
        val json = JSONObject()
        json.put("sdp", offer.description)
        json.put("type", offer.type.toString().lowercase())
        connection.call(Command.offer, uid, json.toString())
    }

    /**
     * Serialized the same way as sendOffer; the server passes it on, and answers from it are read
     * by handleAnswerPublish.
     */
    override fun sendAnswer(answer: SessionDescription, uid: Int) {
        val json = JSONObject()
        json.put("sdp", answer.description)
        json.put("type", answer.type.toString().lowercase())
        connection.call(Command.answer, uid, json.toString())
    }

    /**
     * For incoming streams the server is first told the subscription started. The view and track
     * are then chosen by direction, and nothing is attached if either is missing.
     */
    override fun didStartStream(uid: Int, mediaStream: MediaStream, type: PeerConnectionType) {
        if (type == PeerConnectionType.incoming) {
            connection.call(Command.startSubscribeStreamClient, uid)
        }

        val view: SurfaceViewRenderer? = if (type == PeerConnectionType.outgoing) videoOutView
        else videoInView

        val videoTrack: VideoTrack? = if (type == PeerConnectionType.incoming) this.webrtc.tracks[uid]
        else this.webrtc.ownVideoTrack

        if (videoTrack != null && view != null) {
            videoTrack.addSink(view)
        }
    }

    fun getAllStreams() {
        connection.call((Command.getAllStreams), ownId)
    }

    override fun didStartConnecting() {
    }

    /**
     * After each connect, messages not yet delivered and the current stream list are requested.
     */
    override fun didConnect() {
        getUndeliveredMessages();
        getAllStreams();
    }

    fun getUndeliveredMessages() {
        // The list's toString is stripped of brackets and spaces, so [3, 7, 12] becomes "3,7,12"
        // and an empty list becomes "".
        val ids = this.contactIds.toString().replace("[", "").replace("]", "").replace(" ", "")

        connection.call(Command.getHistoryByContactIds, this.ownId, ids)
    }

    override fun didDisconnect() {
        this.handleClosedConnection()
    }

    /**
     * History is reset first, then the own stream is unpublished while the pool still exists, then
     * the pool is cleaned and finally the delegate is told that all streams closed.
     */
    fun handleClosedConnection() {
        this.history.stopActiveChats()
        this.history.resetStreamAvailability()

        if (hasOwnStream) {
            unpublishStream()
        }

        webrtc.cleanup()
        this.chatManagerDelegate?.onAllStreamsClosed()
    }

    /**
     * Commands without a case here are only logged.
     */
    override fun didReceive(message: MessageIn) {
        when (message.command) {
            Command.receivePrivateMessage -> handleNewMessage(message)
            Command.paidChatStarted -> handleStartedChat(message)
            Command.paidChatStopped -> handleStoppedChat(message)
            Command.error -> handleError(message)
            Command.iceCandidateSubscribeClient -> handleIceCandidateSubscribe(message)
            Command.iceCandidatePublishClient -> handleIceCandidatePublish(message)
            Command.closeStream -> handleClosedStream(message)
            Command.receiveAllStreams -> handleReceiveAllStreams(message)
            Command.offer -> handleOffer(message)
            Command.answer -> handleAnswerPublish(message)
            Command.initPeerConnectionPublish ->  createOfferPublish(message)
            Command.notSendMessages -> handleNotSendMessages(message)
            Command.authError -> showAlert(ServiceMessage.CHAT_SESSION_DISCONNECTED)
            else -> Log.d("Result", "unknown cmd ${message.command}")
        }
    }

    /**
     * A null or 0 uid is ignored; the pool builds the outgoing offer, which comes back through
     * sendOffer.
     */
    private fun createOfferPublish(message: MessageIn) {
        if (message.uid == null || message.uid == 0) return;

        webrtc.handleOfferOut(message.uid!!)
    }

    /**
     * The conversation is marked as video before the pool handles the remote offer; the pool's
     * answer returns through sendAnswer.
     */
    private fun handleOffer(message: MessageIn) {
        if (message.uid == null || message.uid == 0) return;

        this.prepareConversationForStream(message.uid!!)

        val json = JSONObject(message.data)
        val type = SessionDescription.Type.fromCanonicalForm(json.get("type") as String)
        val description = json.getString("sdp")
        val sessionDescription = SessionDescription(type, description)
        webrtc.handleOfferIn(sessionDescription, message.uid!!)
    }

    /**
     * Completes the outgoing (publish) connection for uid with the remote answer.
     */
    private fun handleAnswerPublish(message: MessageIn) {
        if (message.uid == null || message.uid == 0) return;

        val json = JSONObject(message.data)
        val type = SessionDescription.Type.fromCanonicalForm(json.get("type") as String)
        val description = json.getString("sdp")
        val sessionDescription = SessionDescription(type, description)
        webrtc.handleAnswerOut(sessionDescription, message.uid!!)
    }

    /**
     * An empty list leaves history untouched.
     */
    private fun handleNotSendMessages(message: MessageIn) {
        val messagesHistory = message.getMessagesArgument()
        if (messagesHistory.size != 0) {
            this.history.addMessages(messagesHistory)
        }
    }

    @Throws(JSONException::class)
    private fun handleIceCandidateSubscribe(message: MessageIn) {
        if (message.uid == null || message.uid == 0) return;

        val json = JSONObject(message.data)
        val iceCandidate = IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"),
            json.getString("candidate"));
        this.webrtc.handleCandidate(iceCandidate, message.uid!!, PeerConnectionType.incoming)
    }

    @Throws(JSONException::class)
    private fun handleIceCandidatePublish(message: MessageIn) {
        if (message.uid == null || message.uid == 0) return;

        val json = JSONObject(message.data)
        val iceCandidate = IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"),
                json.getString("candidate"))
        this.webrtc.handleCandidate(iceCandidate, message.uid!!, PeerConnectionType.outgoing)
    }

    /**
     * An unrecognized code still disconnects, but with close(false) and no alert.
     */
    private fun handleError(message: MessageIn) {
        val errorCode = message.getStringArgument(0)

        when {
            errorCode == ErrorCode.alreadyConnected.errorCode -> disconnect(ErrorCode.alreadyConnected)
            errorCode == ErrorCode.noCoins.errorCode -> disconnect(ErrorCode.noCoins)
            errorCode == ErrorCode.payment.errorCode -> disconnect(ErrorCode.payment)
            else -> disconnect()
        }
    }

    /**
     * The uid is read from argument 1; stream and active chat are ended in history and in the
     * pool, and the balance is refreshed.
     */
    private fun handleStoppedChat(message: MessageIn) {
        val uid = message.getIntArgument(1)
        this.history.stopStream(uid)
        this.history.stopActiveChat(uid)
        this.webrtc.stopStream(uid)
        this.chatManagerDelegate?.onMessageReceivedOrSent(uid)
        DataManager.getInstance().updateBalance()
    }

    /**
     * Uses argument 1 as the uid, like handleStoppedChat.
     */
    private fun handleStartedChat(message: MessageIn) {
        val uid = message.getIntArgument(1)
        this.history.startActiveChat(uid)
        this.history.approve(uid)
        this.chatManagerDelegate?.onMessageReceivedOrSent(uid)
        DataManager.getInstance().updateBalance()
    }

    /**
     * Arguments are read by position: 0 is the sender uid, 1 the text, 2 the message id.
     */
    private fun handleNewMessage(message: MessageIn) {
        val uid = message.getIntArgument(0)
        val text = message.getStringArgument(1)
        val messageId = message.getStringArgument(2)
        this.history.addIncomingMessage(text, uid)

        this.chatManagerDelegate?.onMessageReceivedOrSent(uid)
        // The incoming message's id is reported back for the sender's uid after the UI has been
        // notified.
        this.connection.statusMessageCall(uid, messageId);
    }

    /**
     * Negative uids and the user's own uid are ignored.
     */
    private fun handleClosedStream(message: MessageIn) {
        val uid = message.getIntArgument(0)
        if (uid < 0 || uid == this.ownId) {
            return
        }

        this.history.removeStream(uid)
        this.webrtc.stopStream(uid)
        this.chatManagerDelegate?.onStreamClosed(uid);
    }

    /**
     * Example: map {5:true, 8:true} and server list [8, 9] give {5:false, 8:true, 9:true}; history
     * removes 5 and adds 8 and 9, and pruning leaves {8, 9}.
     */
    private fun handleReceiveAllStreams(message: MessageIn) {
        updateLadiesStreamsAvailability(message.getStreams())

        for ((uid, isStreamAvailable) in ladiesStreamsAvailability) {
            if (isStreamAvailable) {
                this.history.addStream(uid)
            } else {
                this.history.removeStream(uid)
            }
        }

        removeNotAvailableLadiesStreams();
    }

    /**
     * Every known uid is first set to false, so any uid missing from the new list ends up
     * unavailable; listed uids are then set true, adding new ones.
     */
    private fun updateLadiesStreamsAvailability(availableStreams: ArrayList<Int>) {

        for ((uid, _) in ladiesStreamsAvailability) {
            ladiesStreamsAvailability[uid] = false
        }

        for (uid in availableStreams) {
            ladiesStreamsAvailability[uid] = true
        }
    }

    /**
     * Keys are collected first and removed afterwards, since removing from a HashMap while
     * iterating over it throws ConcurrentModificationException.
     */
    private fun removeNotAvailableLadiesStreams() {
        val removeList = ArrayList<Int>()

        for ((uid, isStreamAvailable) in ladiesStreamsAvailability) {
            if (!isStreamAvailable) {
                removeList.add(uid)
            }
        }

        for (uid in removeList) {
            ladiesStreamsAvailability.remove(uid)
        }
    }
}
