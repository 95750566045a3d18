/*
 * Tests the settings screen of signed-in man 1001: notification switches, Facebook linking,
 * account deletion, log out and the blocked-ladies list. Each test first loads the man's own
 * profile through DataManager. After each action it waits for the in-test server's record of john
 * to change. A top-level layOut helper measures and lays out a view at a fixed phone size, so a
 * RecyclerView creates child views that can be tapped.
 */
package net.zalriza.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import net.zalriza.app.activities.BlockedUsersActivity
import net.zalriza.app.activities.SettingsActivity
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.DataStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Lays the view out at a phone's size, so a list has its rows attached. */
internal fun layOut(view: View) {
    // EXACTLY specs force a 480×800 size whatever the layout params, so the list lays out its
    // rows.
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 480, 800)
}

class SettingsTest : AppTest() {
    private val john get() = server.state.men[1001]!!

    /** Settings of a signed-in man whose own profile the main screen has loaded. */
    private fun open(): SettingsActivity {
        signIn()
        // The own profile is fetched before the screen starts, and the wait ends once it has
        // John's first name. Facebook's state is read from this profile in the next test.
        DataManager.getInstance().updateOwnProfile()
        waitUntil("the own profile") { DataManager.getInstance().getOwnProfile().firstName == "John" }
        return start(Intent(app, SettingsActivity::class.java))
    }

    private fun Activity.switch(id: Int) = findViewById<Switch>(id)

    @Test
    fun notificationSwitchesReachTheServer() {
        val settings = open()
        // This token is what the server must receive when push is turned back on.
        DataStorage.putFirebaseToken("fcm-token")
        john.pushId = "old-token"
        val push = settings.switch(R.id.pushNotificationSwitch)
        assertTrue(push.isChecked)
        push.performClick()
        // Turning push off clears the server's push id, which started as "old-token".
        waitUntil("push off") { !john.pushNotifications && john.pushId == null }
        push.performClick()
        // Turning push on sends the token stored above, not the old one.
        waitUntil("push on") { john.pushNotifications && john.pushId == "fcm-token" }
        settings.switch(R.id.emailNotificationSwitch).performClick()
        waitUntil("e-mail off") { !john.emailNotifications }
    }

    @Test
    fun facebookConnectsWithTheLoginResultAndDisconnects() {
        val settings = open()
        val facebook = settings.switch(R.id.connectFacebookSwitch)
        facebook.performClick()
        answerFacebookLogin(settings, "fb-777")
        waitUntil("the attached account") { john.facebookId == "fb-777" && DataManager.getInstance().getOwnProfile().isFacebookConnected }
        // A new settings screen reads the saved state, so its switch shows the link.
        val reopened = start<SettingsActivity>(Intent(app, SettingsActivity::class.java))
        assertTrue(reopened.switch(R.id.connectFacebookSwitch).isChecked)

        // A tap on the checked switch detaches the account without a new login.
        facebook.performClick()
        waitUntil("the detached account") { john.facebookId == null }

        // an account another man holds is refused with the server's error
        server.state.men[1002]!!.facebookId = "fb-888"
        facebook.performClick()
        answerFacebookLogin(settings, "fb-888")
        waitUntil("the server's error") { toastText() == "2004\nThis Facebook account belongs to another user" }
        // The refused link leaves john unlinked.
        assertEquals(null, john.facebookId)
    }

    @Test
    fun deletingTheAccountDisablesItAndAsksMainToLogOut() {
        val settings = open()
        settings.findViewById<View>(R.id.deleteAccountTextView).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to delete your account and all your data?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The screen finishes only after the server has disabled the account.
        waitUntil("the deleted account") { settings.isFinishing }
        assertTrue(john.disabled)
        // RESULT_OK is how the screen reports the outcome to the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
    }

    @Test
    fun logOutAsksMainToLogOut() {
        val settings = open()
        settings.findViewById<View>(R.id.logoutButton).performClick()
        // Log out finishes the screen at once, with no server round trip to wait for.
        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
    }

    @Test
    fun blockedLadiesAreListedAndUnblocked() {
        // Ladies 31 and 45 are blocked before the screen opens.
        john.blacklist += listOf(31, 45)
        val settings = open()
        settings.findViewById<View>(R.id.blockedTextView).performClick()
        val blocked = synchronized(server.state) { // opened twice before the server answers
            // The same intent starts the screen twice. The second instance is the one tested.
            shadowOf(settings).nextStartedActivity.let { start<BlockedUsersActivity>(it); start<BlockedUsersActivity>(it) }
        }
        val list = blocked.findViewById<RecyclerView>(R.id.blockedUsersRecyclerView)
        // Rows are sorted before comparing, so their order is not checked.
        waitUntil("the blocked ladies") { rowTexts(list, R.id.tv_first_name).sorted() == listOf("Maria", "Natalia") }

        layOut(list)
        // Rows are found among the list's laid-out children by name, since their order is not
        // fixed.
        val maria = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_first_name).text == "Maria" }
        maria.findViewById<View>(R.id.actions_button).performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("UNBLOCK").performClick()
        // Maria is lady 31. Unblocking removes her from both the server's blacklist and the list.
        waitUntil("the unblocked lady") { 31 !in john.blacklist && list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Natalia"), rowTexts(list, R.id.tv_first_name))
    }
}
