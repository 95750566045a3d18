// Part of the replacement server standing in for the app's real servers: the chat WebSocket at /Red5Chat/.
package net.zalriza.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/**
 * Relays frames between the sockets of men and ladies (a socket is identified by its param1 uid).
 * Frames in: {"method","toId","content"} or confirmFromClient; frames out: {"method","toId","message"}.
 * All state is guarded by the [State] monitor, which the JSON API holds too.
 */
class Chat(private val state: State) {
    private class Pending(val from: Int, val text: String, val sentDate: String, val msgId: String)

    private val gson = Gson()
    private val sockets = HashMap<Int, WebSocket>()
    /** Messages per recipient not yet confirmed (undelivered ones included): the next notSendMessages. */
    private val pending = HashMap<Int, MutableList<Pending>>()
    /** publisher -> the uids watching her or his stream. */
    private val viewers = HashMap<Int, MutableSet<Int>>()
    /** (man, lady) pairs where the man wrote since the last stop, and those with a paid chat running. */
    val asked = HashSet<Pair<Int, Int>>()
    val paid = HashSet<Pair<Int, Int>>()
    private var seq = 0

    fun reset() = synchronized(state) { pending.clear(); viewers.clear(); asked.clear(); paid.clear() }
    fun connected(uid: Int) = synchronized(state) { uid in sockets }

    fun upgrade(uid: Int?, protocol: String?): MockResponse = MockResponse().withWebSocketUpgrade(Listener(uid ?: 0))
        .apply { if (protocol != null) setHeader("Sec-WebSocket-Protocol", protocol.split(',').first().trim()) }

    private inner class Listener(val uid: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(state) {
            if (uid !in state.ladies && state.men[uid]?.disabled != false) {
                webSocket.send(frame("error", uid, args("UNKNOWN_USER")))
                webSocket.close(1008, "unknown user")
            } else {
                sockets[uid] = webSocket // the newest socket of a uid receives; an older one is left open but unused
                webSocket.send(frame("connectFromServer", uid, args(uid)))
            }
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(state) {
            runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()?.let { f ->
                handle(uid, f.str("method") ?: "", f.str("toId")?.toIntOrNull() ?: 0, f.str("content") ?: "", f.str("messageIdForConfirm"))
            }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(uid, webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(uid, webSocket)
    }

    private fun handle(uid: Int, method: String, to: Int, content: String, confirmId: String?) {
        when (method) {
            "getHistoryByContactIds" -> send(uid, "notSendMessages", uid, gson.toJson((pending.remove(uid) ?: listOf<Pending>())
                .map { mapOf("id" to it.from, "text" to it.text, "sentDate" to it.sentDate) }))
            "getAllStreams" -> send(uid, "receiveAllStreams", uid, gson.toJson(listOf(streams(uid))))
            "sendPrivateMessage" -> message(uid, to, content)
            "confirmFromClient" -> pending[uid]?.removeAll { it.msgId == confirmId }
            "stopChat" -> stop(uid, to)
            "initSubscribeStream" ->
                if (to in sockets) { viewers.getOrPut(to) { HashSet() } += uid; send(to, "initPeerConnectionPublish", uid, "") }
                else send(uid, "closeStream", uid, args(to))
            "stopSubscribeStreamClient" -> { viewers[to]?.remove(uid); send(to, method, uid, content) }
            "startPublishStreamClient" -> streaming(uid, true)
            "stopPublishStreamClient" -> { streaming(uid, false); viewers.remove(uid)?.forEach { send(it, "closeStream", it, args(uid)) } }
            "closeStream" -> { viewers[uid]?.remove(to); send(to, "closeStream", to, args(uid)) }
            // ICE from a subscriber's peer connection belongs to the publisher's one on the other side, and back
            "iceCandidateSubscribeClient" -> send(to, "iceCandidatePublishClient", uid, content)
            "iceCandidatePublishClient" -> send(to, "iceCandidateSubscribeClient", uid, content)
            else -> if (to != uid) send(to, method, uid, content) // offer, answer, startSubscribeStreamClient, ...
        }
    }

    /** A private message; the lady's first answer to a man who wrote to her starts a paid chat. */
    fun message(from: Int, to: Int, text: String) { synchronized(state) {
        val man = state.men[from] ?: state.men[to]
        val ladyId = if (man?.id == from) to else from
        if (man != null && ladyId in state.ladies) {
            val pair = man.id to ladyId
            if (man.id == from) asked += pair
            else {
                if (ladyId in man.blacklist) return@synchronized
                if (pair in asked && pair !in paid && man.id in sockets) {
                    if (man.coins < state.chatPrice) { send(man.id, "error", man.id, args("NO_COINS")); return@synchronized }
                    man.coins -= state.chatPrice
                    paid += pair
                    send(man.id, "paidChatStarted", man.id, args(man.id, ladyId))
                    send(ladyId, "paidChatStarted", ladyId, args(ladyId, man.id))
                }
            }
            man.contacts += ladyId
        }
        val p = Pending(from, text, State.now(), "m-${++seq}")
        pending.getOrPut(to) { mutableListOf() } += p
        send(to, "receivePrivateMessage", to, args(from, text, p.msgId))
    } }

    private fun stop(from: Int, to: Int) {
        val pair = if (from in state.men) from to to else to to from
        asked -= pair
        if (paid.remove(pair)) send(to, "paidChatStopped", to, args(to, from))
        send(from, "paidChatStopped", from, args(from, to))
    }

    /** A lady is told of the men whose camera is on; a man of the streaming ladies he has not blocked. */
    private fun streams(uid: Int): List<String> = if (uid in state.ladies) state.men.values.filter { it.camOn }.map { "${it.id}" }
        else state.ladies.values.filter { it.isStreaming && it.id !in (state.men[uid]?.blacklist ?: setOf()) }.map { "${it.id}" }

    private fun streaming(uid: Int, on: Boolean) {
        state.ladies[uid]?.isStreaming = on
        state.men[uid]?.camOn = on
    }

    private fun gone(uid: Int, webSocket: WebSocket) = synchronized(state) {
        if (sockets[uid] !== webSocket) return@synchronized
        sockets.remove(uid)
        paid.filter { uid == it.first || uid == it.second }.forEach { (man, lady) ->
            paid -= man to lady
            val other = if (uid == man) lady else man
            send(other, "paidChatStopped", other, args(other, uid))
        }
        viewers.remove(uid)?.forEach { send(it, "closeStream", it, args(uid)) }
        viewers.values.forEach { it -= uid }
    }

    private fun send(to: Int, method: String, toId: Int, message: String) = sockets[to]?.send(frame(method, toId, message)) ?: false
    private fun frame(method: String, toId: Int, message: String) = gson.toJson(mapOf("method" to method, "toId" to "$toId", "message" to message))
    private fun args(vararg a: Any) = gson.toJson(a.map { "$it" })
}
