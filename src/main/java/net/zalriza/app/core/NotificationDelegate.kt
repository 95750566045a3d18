/*
 * Callback ChatHistory uses to report each stored incoming message as a Notification.
 */
package net.zalriza.app.core

import net.zalriza.app.models.Notification

interface NotificationDelegate {
    fun onNewMessage(notification: Notification)
}
