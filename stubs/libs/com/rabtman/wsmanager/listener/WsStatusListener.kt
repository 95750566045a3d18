// Stand-in for com.rabtman.wsmanager.listener.WsStatusListener (rabtman WsManager).
package com.rabtman.wsmanager.listener

import okhttp3.Response

/** WsManager events, delivered on the main thread; override the ones needed. */
abstract class WsStatusListener {
    open fun onOpen(response: Response?) {}
    open fun onMessage(text: String) {}
    open fun onClosing(code: Int, reason: String) {}
    open fun onClosed(code: Int, reason: String) {}
    open fun onFailure(t: Throwable, response: Response?) {}
}
