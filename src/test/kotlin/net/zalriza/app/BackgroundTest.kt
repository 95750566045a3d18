/*
 * Covers work the app does outside a foreground screen: Firebase pushes turned into system
 * notifications, heads-up chat invites and their 30-minute mute, the forced-update and
 * expired-session dialogs, and the ping that runs only away from the sign-in screens.
 * Time-dependent steps advance Robolectric's main-looper clock with idleFor instead of sleeping,
 * so the 29-minute and 1-minute waits run instantly. annasLetterPush is top-level and internal, so
 * other tests in the package can post the same push and read back its notification.
 */
package net.zalriza.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import net.zalriza.app.activities.AuthActivity
import net.zalriza.app.activities.ChatActivity
import net.zalriza.app.activities.DisableInvitesActivity
import net.zalriza.app.activities.InboxActivity
import net.zalriza.app.activities.MainActivity
import net.zalriza.app.activities.SweetOrHotActivity
import net.zalriza.app.core.DataManager
import net.zalriza.app.services.FirebaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Anna's letter push reaches the app's FirebaseService; the notification it shows. */
internal fun annasLetterPush(): Notification {
    // The payload: uid becomes the notification id looked up below, and type selects letter
    // handling. The gcm.n keys give RemoteMessage its notification part.
    val push = Bundle().apply {
        putString("uid", "17"); putString("type", "letter")
        putString("gcm.n.e", "1"); putString("gcm.n.title", "Anna"); putString("gcm.n.body", "Anna sent you a letter")
    }
    // The service is built and created through Robolectric, then its handler is called directly,
    // as delivery of a message would call it.
    Robolectric.buildService(FirebaseService::class.java).create().get().onMessageReceived(RemoteMessage(push))
    // Looked up by the tag and by uid 17 from the payload. It is null if nothing was posted under
    // them.
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification("push-notification", 17)
}

class BackgroundTest : AppTest() {
    /**
     * A getter, so each use reads the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun aLetterPushShowsANotificationThatOpensTheInbox() {
        val shown = annasLetterPush()
        assertEquals("Anna: Anna sent you a letter",
            "${shown.extras.getString(Notification.EXTRA_TITLE)}: ${shown.extras.getString(Notification.EXTRA_TEXT)}")
        // savedIntent is the intent the notification's PendingIntent would fire: the inbox for
        // sender 17.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(InboxActivity::class.java.name to 17, open.component!!.className to open.getIntExtra("id", 0))
    }

    @Test
    fun aLadysChatMessageShowsAnInviteAndInvitesCanBeTurnedOffFor30Minutes() {
        signIn()
        // With a user signed in, launching the app must land on the cards screen.
        opened(launchApp(), SweetOrHotActivity::class.java)
        start<MainActivity>(Intent(app, MainActivity::class.java))
        // Conversation 17 is marked as streaming only after the chat connection has delivered the
        // streams list.
        waitUntil("the chat connection") { DataManager.getInstance().conversationWithoutAutocreate(17)?.hasStream == true }
        val anna = server.lady(17)
        // The heads-up invite is posted under tag "heads-up" with id 0, so each new invite
        // replaces the last one.
        fun invite() = notifications.getNotification("heads-up", 0)
        // Counts stored messages, so the test knows a message arrived even when no invite shows.
        fun received(count: Int) = waitUntil("$count messages from Anna") { DataManager.getInstance().getConversationMessages(17).size == count }

        // the invite shows once Picasso has the lady's photo; its dispatcher runs on the looper clock
        fun shown() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).let { invite() != null }
        anna.say(1001, "Hello John")
        waitUntil("the chat invite") { shown() }
        // The invite opens the chat with sender 17 through its userId extra.
        val chat = shadowOf(invite().contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name to 17, chat.component!!.className to chat.getIntExtra("userId", 0))

        // the invite's "disable invites" button
        val disable = PendingIntent.getActivity(app, 0, Intent(app, DisableInvitesActivity::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)!!
        // FLAG_NO_CREATE only returns a PendingIntent that the invite already registered, and the
        // !! fails the test if there is none. Its saved intent is started as the button would
        // start it.
        val screen = start<DisableInvitesActivity>(shadowOf(disable).savedIntent)
        val alert = ShadowDialog.getLatestDialog()
        assertEquals("Turn off the chat invites", alert.findViewById<TextView>(R.id.prompt_title).text.toString())
        // Confirming closes the screen and removes the current invite.
        alert.findViewById<Button>(R.id.ok_button).performClick()
        assertTrue(screen.isFinishing)
        assertNull(invite())

        anna.say(1001, "Are you there?")
        received(2)
        // The message still arrives, as received(2) shows, but no invite appears while invites are
        // muted.
        assertFalse(shown())
        // After 29 minutes of looper time the mute still holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        anna.say(1001, "Still there?")
        received(3)
        assertFalse(shown())

        // One more minute completes the 30 minutes, so the next message brings an invite again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        anna.say(1001, "I am back")
        waitUntil("the invite after 30 minutes") { shown() }
        // The invite removes itself within 6 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(invite())

        // Maria's invite has no photo here (she is on none of John's lists); Olga's still shows
        server.lady(31).say(1001, "Hello from Maria")
        // The test waits for the stored message instead of an invite, since none shows for lady
        // 31.
        waitUntil("Maria's message") { DataManager.getInstance().getConversationMessages(31).size == 1 }
        server.lady(23).say(1001, "Hello from Olga")
        // The id check makes sure the invite shown is the new one for lady 23, not a leftover.
        waitUntil("Olga's invite") { shown() && shadowOf(invite().contentIntent).savedIntent.getIntExtra("userId", 0) == 23 }
    }

    @Test
    fun anOutdatedAppIsBlockedAndARejectedSessionReturnsToSignIn() {
        // With this minimum the app counts as outdated, while 1.00 below lets it through.
        server.state.minVersion = "1.09"
        val auth = start<AuthActivity>(Intent(app, AuthActivity::class.java))
        auth.findViewById<EditText>(R.id.login_email_et).setText("john@example.com")
        auth.findViewById<EditText>(R.id.login_password_et).setText("secret1")
        auth.findViewById<View>(R.id.login_button).performClick()
        waitUntil("the update alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val blocking = ShadowDialog.getLatestDialog()
        // The dialog cannot be cancelled, and every button is hidden below, so it cannot be
        // dismissed.
        assertFalse(shadowOf(blocking).isCancelable)
        assertEquals(listOf("Outdated version", "This version of the app is outdated. Please update the app to go on."),
            listOf(R.id.prompt_title, R.id.prompt_description).map { blocking.findViewById<TextView>(it).text.toString() })
        assertTrue(listOf(R.id.ok_button, R.id.cancel_button, R.id.reconnect_button, R.id.purchase_coins_button)
            .all { blocking.findViewById<View>(it).visibility != View.VISIBLE })

        server.state.minVersion = "1.00"
        signIn()
        // Clearing every server token makes the app's stored session invalid without the app
        // knowing.
        server.state.tokens.clear()
        val main = start<MainActivity>(Intent(app, MainActivity::class.java))
        val expired = app.getString(R.string.session_hsa_expired)
        waitUntil("the session alert") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.prompt_description)?.text?.toString() == expired }
        // While the alert shows, nothing has been started yet. generateSequence drains every
        // started intent until none is left.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none())
        // After three more seconds of looper time, the app moves to the sign-in screen by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        opened(main, AuthActivity::class.java)
    }

    @Test
    fun theTimersRunOnlyOutsideTheSignInScreens() {
        signIn()
        start<AuthActivity>(Intent(app, AuthActivity::class.java))
        // Real time passes for any background thread, then queued main-looper work runs. Man 1001
        // must still show no ping on the server.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, server.state.men[1001]!!.lastPing)

        start<MainActivity>(Intent(app, MainActivity::class.java))
        // Starting MainActivity is what brings the first ping.
        waitUntil("a ping") { server.state.men[1001]!!.lastPing > 0 }
    }
}
