/*
 * Handles push messages and token updates from Firebase Cloud Messaging. onMessageReceived takes a
 * uid and a type from the data payload, and a title and a body from the notification part. It
 * passes them to the notifications helper to show a heads-up notification. Tokens are saved to
 * DataStorage, either by onNewToken when Firebase refreshes the token or by the asynchronous
 * request in getNotificationToken.
 */
package net.zalriza.app.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.zalriza.app.core.DataStorage
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.ServerAPI

class FirebaseService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FirebaseService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val uid = data["uid"]?.toInt()
        val type = data["type"]
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        // If any of the four values is missing, the message is dropped and nothing is shown.
        if (uid != null && type != null && body != null && title != null) {
            NotificationsManager.showHeadsUpNotificationFromFirebase(
                applicationContext,
                uid,
                ServerAPI.NotificationType.valueOf(type),
                body,
                title
            )
        }
    }

    fun getNotificationToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener {
                if (!it.isSuccessful) {
                    Log.w(TAG, "getInstanceId failed", it.getException())
                    return@addOnCompleteListener
                }

                val token = it.getResult()
                Log.d(TAG, "Current token received")
                // The token is saved only when the task's result is not null.
                token?.let{DataStorage.putFirebaseToken(token)}
            }

    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token received")
        // Refreshed tokens go through a different DataStorage call from the token fetched in
        // getNotificationToken.
        DataStorage.putRefreshedFirebaseToken(token)
    }
}
