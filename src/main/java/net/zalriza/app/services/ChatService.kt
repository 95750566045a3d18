/*
 * Hosts the WebRTC chat manager in a bound service and passes new-message events from the
 * manager's history to the notifications helper. onCreate creates the EGL context, gets the
 * manager and registers this service as the history's delegate. From then on, onNewMessage
 * forwards each notification. Clients bind, get the service through ChatBinder and use chatManager
 * directly.
 */
package net.zalriza.app.services

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import net.zalriza.app.core.NotificationDelegate
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.models.Notification
import org.webrtc.EglBase

class ChatService : Service(), NotificationDelegate {

    private var notificationManager: NotificationManager? = null

    private lateinit var rootEglBase: EglBase

    lateinit var chatManager : ChatManager

    var chatBinder : ChatBinder? = null

    override fun onCreate() {
        super.onCreate()

        // The EGL context must exist before the manager is obtained, because getInstance takes it
        // as an argument.
        rootEglBase = EglBase.create()
        chatManager = ChatManager.getInstance(baseContext, rootEglBase)
        chatManager.history.notificationDelegate = this
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onNewMessage(notification: Notification) {
        NotificationsManager.addNotification(notification, applicationContext)
    }

    override fun onBind(intent: Intent): IBinder {
        // The binder is created on the first bind and the same one is returned on every later
        // bind.
        if(chatBinder == null) chatBinder = ChatBinder()
        return chatBinder as IBinder
    }

    inner class ChatBinder : Binder() {
        fun getService() : ChatService {
            return this@ChatService
        }
    }

    /**
     * Ends the history's delegate registration, unless another service has taken it since.
     */
    override fun onDestroy() {
        if (chatManager.history.notificationDelegate === this) chatManager.history.notificationDelegate = null
        super.onDestroy()
    }

    /**
     * Returning false means onRebind is not called when clients bind again after all of them have
     * unbound.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        return false
    }

}
