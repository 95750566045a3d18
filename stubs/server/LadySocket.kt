// Part of the replacement server standing in for the app's real servers: a chat socket client for a lady (or any uid).
package net.zalriza.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.Closeable

/**
 * An OkHttp WebSocket to the server's /Red5Chat/ with param1 = [uid]. The constructor returns once the
 * server has registered the socket. Frames received are kept until [await] takes them; a
 * receivePrivateMessage is confirmed at once (confirmFromClient), as the app does, unless [autoConfirm] is off.
 */
class LadySocket(baseUrl: String, val uid: Int, private val autoConfirm: Boolean = true) : Closeable {
    private val frames = ArrayList<JsonObject>()
    private val lock = Object()
    @Volatile var isOpen = false
        private set
    private var closed = false
    private val socket: WebSocket

    init {
        val url = baseUrl.replaceFirst("http", "ws") + "/Red5Chat/?param1=$uid&param2=stub&param3=2&param4=stub$uid"
        socket = client.newWebSocket(Request.Builder().url(url).header("Sec-WebSocket-Protocol", "chat").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { isOpen = true }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = JsonParser.parseString(text).asJsonObject
                if (autoConfirm && frame.str("method") == "receivePrivateMessage") args(frame).let {
                    webSocket.send(gson.toJson(mapOf("method" to "confirmFromClient", "toId" to it[0], "messageIdForConfirm" to it[2])))
                }
                synchronized(lock) { frames += frame; lock.notifyAll() }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = ended()
        })
        val hello = await("connectFromServer", "error")
        check(hello.str("method") == "connectFromServer") { "chat socket for $uid refused: ${hello.str("message")}" }
    }

    private fun ended() = synchronized(lock) { isOpen = false; closed = true; lock.notifyAll() }

    /** Sends {"method","toId","content"} as the app does. */
    fun send(method: String, toId: Int, content: String = "") =
        socket.send(gson.toJson(mapOf("method" to method, "toId" to "$toId", "content" to content)))

    fun say(toId: Int, text: String) = send("sendPrivateMessage", toId, text)
    fun confirm(fromId: Int, messageId: String) =
        socket.send(gson.toJson(mapOf("method" to "confirmFromClient", "toId" to "$fromId", "messageIdForConfirm" to messageId)))

    /** The frames received and not yet taken by [await]. */
    val received: List<JsonObject> get() = synchronized(lock) { frames.toList() }

    /** Takes the first frame received with one of [methods], waiting up to [timeoutMs]. */
    fun await(vararg methods: String, timeoutMs: Long = 15000): JsonObject = synchronized(lock) {
        val end = System.currentTimeMillis() + timeoutMs
        fun find() = frames.firstOrNull { it.str("method") in methods }
        while (find() == null && !closed && System.currentTimeMillis() < end) lock.wait(maxOf(1, end - System.currentTimeMillis()))
        find()?.also { frames.remove(it) }
            ?: throw AssertionError("socket $uid: no ${methods.joinToString()} within $timeoutMs ms (closed=$closed, unread=$frames)")
    }

    override fun close() { socket.close(1000, null); isOpen = false }

    companion object {
        private val client = OkHttpClient()
        private val gson = Gson()

        /** A frame's "message" read as the JSON array of strings it carries, e.g. ["17","Hello","m-1"]. */
        fun args(frame: JsonObject): List<String> = runCatching {
            JsonParser.parseString(frame.str("message")).asJsonArray.map { if (it.isJsonPrimitive) it.asString else it.toString() }
        }.getOrDefault(listOf())
    }
}
