// Stand-in for com.novoda.merlin.Merlin (Novoda Merlin): network connect/disconnect callbacks.
package com.novoda.merlin

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

fun interface Connectable {
    fun onConnect()
}

fun interface Disconnectable {
    fun onDisconnect()
}

/**
 * Between bind() and unbind() it follows the default network through ConnectivityManager and calls
 * the registered callbacks on the main thread when the network comes (connect) or goes
 * (disconnect); bind() reports the current state first. Both kinds of callback are always on.
 */
class Merlin private constructor(context: Context) {

    class Builder {
        fun withConnectableCallbacks() = this
        fun withDisconnectableCallbacks() = this
        fun build(context: Context) = Merlin(context)
    }

    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    private val connectables = mutableListOf<Connectable>()
    private val disconnectables = mutableListOf<Disconnectable>()
    private var bound = false
    private var connected: Boolean? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = report(true)
        override fun onLost(network: Network) = report(false)
    }

    fun registerConnectable(connectable: Connectable) {
        connectables += connectable
    }

    fun registerDisconnectable(disconnectable: Disconnectable) {
        disconnectables += disconnectable
    }

    fun bind() {
        if (bound) return
        bound = true
        report(manager.activeNetwork != null)
        manager.registerDefaultNetworkCallback(callback)
    }

    fun unbind() {
        if (!bound) return
        bound = false
        connected = null
        manager.unregisterNetworkCallback(callback)
    }

    private fun report(isConnected: Boolean) {
        main.post {
            if (bound && connected != isConnected) {
                connected = isConnected
                if (isConnected) connectables.forEach { it.onConnect() } else disconnectables.forEach { it.onDisconnect() }
            }
        }
    }
}
