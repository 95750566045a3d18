/*
 * Signs in through the email form after a fresh launch and checks that the main screen opens on
 * its online page, listing every lady the server marks as online.
 */
package net.zalriza.app

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import net.zalriza.app.activities.AuthActivity
import net.zalriza.app.activities.MainActivity
import net.zalriza.app.adapters.listadapters.OnlineListAdapter
import net.zalriza.app.core.DataStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun signingInWithEmailOpensMainWithTheOnlineLadies() {
        val auth = next<AuthActivity>(launchApp())
        auth.findViewById<EditText>(R.id.login_email_et).setText("john@example.com")
        auth.findViewById<EditText>(R.id.login_password_et).setText("secret1")
        auth.findViewById<Button>(R.id.login_button).performClick()

        val main = next<MainActivity>(auth)
        // After a successful sign-in, the stored token's expiry lies in the future.
        assertTrue(DataStorage.tokenExpires > System.currentTimeMillis())
        val pager = main.findViewById<ViewPager>(R.id.container)
        assertEquals(1, pager.currentItem)
        val online = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<RecyclerView>(R.id.rv_lady_list) }
            .first { it.adapter is OnlineListAdapter }
        // The online page lists ladies by id from highest to lowest, so the expected order is the
        // server's online ids sorted in descending order.
        val ids = server.state.ladies.values.filter { it.isOnline }.map { it.id }.sortedDescending()
        waitUntil("the online list") { online.adapter!!.itemCount == ids.size }
        assertEquals(ids.map { "id: $it" }, rowTexts(online, R.id.tv_id))
    }
}
