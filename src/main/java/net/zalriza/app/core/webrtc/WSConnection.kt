/*
 * Owns the chat websocket for one user id and reconnects it when Merlin reports the network
 * returning after a loss. initialize creates and starts the socket and binds Merlin. Incoming JSON
 * frames become MessageIn objects passed to delegate, while call and statusMessageCall send frames
 * out. Flags set by socket and Merlin events and by suspend, resume and close feed getState and
 * decide whether to reconnect. After cleanup, initialize must run again.
 */
package net.zalriza.app.core.webrtc

import android.content.Context
import android.util.Log

import com.novoda.merlin.Merlin
import com.rabtman.wsmanager.WsManager
import com.rabtman.wsmanager.listener.WsStatusListener

import java.security.SecureRandom

import kotlin.random.asKotlinRandom

import net.zalriza.app.core.DataManager
import net.zalriza.app.core.webrtc.ChatManager.ConnectionState

import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONObject

class WSConnection(private val context: Context) {
    private var socket: WsManager? = null
    private var isConnecting: Boolean = false
    private var merlin: Merlin? = null
    private var isReachableNetwork: Boolean = false
    private var wasConnected: Boolean = false
    var isPaused: Boolean = false

    var delegate: WSConnectionDelegate? = null

    /**
     * Returns at once while a socket is open, so a live connection is not replaced. Otherwise it
     * builds a new socket even if an older, closed one exists.
     */
    fun initialize(uid: Int) {
        if (isConnected) return

        createWebsocket(uid)

        // A Merlin bound by an earlier call is released before its replacement is bound.
        merlin?.unbind()
        merlin = Merlin.Builder()
            .withDisconnectableCallbacks()
            .withConnectableCallbacks()
            .build(context)

        // Reachability is recorded first because tryToConnectIfDesired requires it.
        merlin?.registerConnectable {
            isReachableNetwork = true
            tryToConnectIfDesired()
        }
        // Setting wasConnected here is what later lets the connectable callback reconnect. If no
        // loss was ever seen, a regained network starts nothing.
        merlin?.registerDisconnectable {
            isReachableNetwork = false
            wasConnected = true
            // mark the socket as disconnected
            socket?.setCurrentStatus(-1)
        }
        merlin?.bind()

    }

    fun createWebsocket(uid: Int) {
        val client = OkHttpClient()
        // Each socket draws a fresh 15-character session id from the 62 letters and digits.
        val sessionID = this.getRandomString(15)
        // The zalriza.server setting that points ServerAPI elsewhere moves the chat to the same host.
        val host = System.getProperty("zalriza.server")?.replaceFirst("http", "ws") ?: "wss://app.example:8444"
        var url = host + "/Red5Chat/?param1=" + uid + "&param2=YOUR_PARAM2_KEY&param3=1&param4=" + sessionID
        socket = WsManager.Builder(context)
            .wsUrl(url)
            .needReconnect(false)
            .wsAddHeader("Origin", "https://app.example")
            .wsAddHeader("Sec-WebSocket-Protocol", "chat")
            .client(client)
            .build()

        socket?.startConnect()

        socket?.setWsStatusListener(object: WsStatusListener(){
            override fun onOpen(response: Response?) {
                super.onOpen(response)
                isConnecting = false
                delegate?.didConnect()
                Log.d("Result", "connected")
            }
            override fun onMessage(text: String) {
                super.onMessage(text)
                Log.d("Result", ("In: $text"))
                // Each frame must be a JSON object with string fields method, toId and message. A
                // missing field makes getString throw inside this listener.
                val json = JSONObject(text)
                val method = json.getString("method")
                val toId = json.getString("toId")
                val message = json.getString("message")
                val messageIn = MessageIn(method, toId, message)
                delegate?.didReceive(messageIn)
            }
            override fun onClosing(code: Int, reason: String) {
                super.onClosing(code, reason)
                Log.d("Result", ("disconnecting"))
            }
            // Both a normal close and onFailure clear isConnecting and report didDisconnect, so
            // the delegate sees the same event either way.
            override fun onClosed(code: Int, reason: String) {
                super.onClosed(code, reason)
                isConnecting = false
                delegate?.didDisconnect()
                Log.d("Result", ("disconnected"))
            }
            override fun onFailure(t: Throwable, response: Response?) {
                super.onFailure(t, response)
                isConnecting = false
                delegate?.didDisconnect()
                Log.d("Result", "failure (disconnected)")
            }

        })

    }

    private fun getRandomString(length: Int) : String {
        val charset = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val random = SecureRandom().asKotlinRandom()
        return (1..length)
            .map { charset.random(random) }
            .joinToString("")
    }

    /**
     * The checks run in order. An open socket reports connected; otherwise an unreachable network
     * wins over connecting. isReachableNetwork turns true only in Merlin's connectable callback,
     * so until then a socket that is not yet open reads noCoverage. Null means initialize has not
     * run, or cleanup has.
     */
    fun getState(): ConnectionState? {
        if (socket == null) return null
        return if (socket?.isWsConnected == true)
            ConnectionState.connected
        else if (!isReachableNetwork)
            ConnectionState.noCoverage
        else if (isConnecting)
            ConnectionState.connecting
        else
            ConnectionState.disconnected
    }

    interface WSConnectionDelegate {
        fun didStartConnecting()
        fun didConnect()
        fun didDisconnect()
        fun didReceive(message: MessageIn)
    }

     fun call(command: ChatManager.Command, uid: Int) {
        call(command, uid, null)
    }

     /**
      * A null data is sent as empty content.
      */
     fun call(command: ChatManager.Command, uid: Int, data: String?) {
        val message = MessageOut(command, uid, data).getMessage()
        Log.d("Result", ("Out: $message"))
        socket?.sendMessage(message)
    }

    fun statusMessageCall(uid: Int, messageId: String?){
        val message = StatusMessageOut(uid, messageId).getMessage()
        Log.d("Result", ("Out: $message"))
        socket?.sendMessage(message)
    }

    /**
     * Reconnects only after a network loss was seen and the network is back, and never while
     * paused. The cam status is reported as off before reconnecting.
     */
    private fun tryToConnectIfDesired() {
        if (socket == null || isPaused) {
            return
        }
        if (wasConnected && isReachableNetwork) {
            DataManager.getInstance().setCamStatus(false)
            this.connect()
        }
    }

    /**
     * isConnecting is set and the delegate told that connecting started only when the network is
     * reachable.
     */
    fun connect() {

        if (socket == null) {
            return
        }
        if (isReachableNetwork) {
            isConnecting = true
            delegate?.didStartConnecting()
            socket?.startConnect()
        }

        socket?.startConnect()
    }

    val isConnected: Boolean get()  = socket?.isWsConnected ?: false

    /**
     * close resets isPaused to false, so the pause flag must be set after calling it.
     */
    fun suspend() {
        close()
        isPaused = true
        isConnecting = false
    }

    /**
     * Does nothing unless suspend ran, so resume does not restart an active connection.
     */
    fun resume() {
        if (!isPaused) {
            return
        }
        isPaused = false
        connect()
    }

    /**
     * Stops the socket but keeps the object, so connect can start it again. The pause flag is
     * cleared too.
     */
    fun close(withError: Boolean = false) {
        socket?.stopConnect()
        this.isConnecting = false
        this.isPaused = false
    }

    /**
     * Afterwards connect and tryToConnectIfDesired return early, and getState returns null until
     * initialize runs again.
     */
    fun cleanup() {
        this.close()
        this.socket = null
        merlin?.unbind()
        merlin = null

    }

}
