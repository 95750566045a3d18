/*
 * Clears NotificationsManager's queued notifications and then shows its disable-invites window,
 * without setting a layout of its own.
 */
package net.zalriza.app.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.zalriza.app.core.NotificationsManager

class DisableInvitesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationsManager.removeNotificationsFromQueue()
        NotificationsManager.showDisableInvitesWindow(this)
    }
}
