// Stand-in for com.rabtman.wsmanager.WsManager (rabtman WsManager): a thin wrapper over OkHttp's WebSocket.
@file:Suppress("UNUSED_PARAMETER")

package com.rabtman.wsmanager

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.rabtman.wsmanager.listener.WsStatusListener
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One OkHttp WebSocket at a time to the builder's URL, with its headers. The current socket's
 * events reach the listener on the main thread; a socket replaced by a later startConnect is
 * silenced. Status: 1 connected, 0 connecting, -1 disconnected (setCurrentStatus(-1) marks a lost
 * network). needReconnect is accepted, but it never reconnects by itself.
 */
class WsManager private constructor(private val client: OkHttpClient, private val request: Request) {

    class Builder(context: Context) {
        private var url = ""
        private var client: OkHttpClient? = null
        private val headers = Headers.Builder()

        fun wsUrl(url: String) = apply { this.url = url }
        fun needReconnect(needReconnect: Boolean) = this
        fun wsAddHeader(name: String, value: String) = apply { headers.add(name, value) }
        fun client(client: OkHttpClient) = apply { this.client = client }
        fun build() = WsManager(client ?: OkHttpClient(), Request.Builder().url(url).headers(headers.build()).build())
    }

    private val main = Handler(Looper.getMainLooper())
    private var listener: WsStatusListener? = null
    private var socket: WebSocket? = null
    @Volatile
    private var status = DISCONNECTED

    val isWsConnected: Boolean get() = status == CONNECTED

    fun setWsStatusListener(listener: WsStatusListener?) {
        this.listener = listener
    }

    fun setCurrentStatus(status: Int) {
        this.status = status
    }

    /** Opens a new socket unless one is open or opening, so a second call does nothing. */
    @Synchronized
    fun startConnect() {
        if (status == CONNECTED || status == CONNECTING) return
        socket?.cancel()
        status = CONNECTING
        socket = client.newWebSocket(request, Events())
    }

    /** Closes an open socket (1000) or cancels one still opening; its close or failure is still reported. */
    @Synchronized
    fun stopConnect() {
        socket?.let { if (status == CONNECTED) it.close(1000, "normal close") else it.cancel() }
        status = DISCONNECTED
    }

    /** False, and nothing sent, unless connected. */
    fun sendMessage(text: String): Boolean = isWsConnected && socket?.send(text) == true

    private inner class Events : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = on(webSocket) {
            if (status == CONNECTING) {
                status = CONNECTED
                listener?.onOpen(response)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = on(webSocket) { listener?.onMessage(text) }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            on(webSocket) { listener?.onClosing(code, reason) }
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = on(webSocket) {
            status = DISCONNECTED
            listener?.onClosed(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = on(webSocket) {
            status = DISCONNECTED
            listener?.onFailure(t, response)
        }
    }

    private fun on(webSocket: WebSocket, event: () -> Unit) {
        main.post { if (webSocket === socket) event() }
    }

    private companion object {
        const val CONNECTED = 1
        const val CONNECTING = 0
        const val DISCONNECTED = -1
    }
}
