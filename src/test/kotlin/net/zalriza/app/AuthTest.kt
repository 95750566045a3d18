/*
 * Drives the sign-in screen under Robolectric against the in-process test server, covering login,
 * registration, password reset, Facebook login and log-out from the drawer. Each test checks what
 * the screen shows (toasts, started activities, the pager page) and what the server's state
 * records. Errors found on the device are asserted at once, with no wait. Anything that depends on
 * a server reply is polled with waitUntil, because the reply comes back asynchronously. The screen
 * is built lazily, and the type and click helpers always look views up on that one activity.
 */
package net.zalriza.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import io.realm.Realm
import io.realm.RealmObject
import net.zalriza.app.activities.AuthActivity
import net.zalriza.app.activities.InfoRegisterActivity
import net.zalriza.app.activities.MainActivity
import net.zalriza.app.core.DataStorage
import net.zalriza.app.models.RealmBriefUser
import net.zalriza.app.models.RealmOwnMaleProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuthTest : AppTest() {
    /**
     * Lazy, so the activity starts only when a test first touches it. The log-out test never reads
     * auth, so it never builds this screen.
     */
    private val auth: AuthActivity by lazy { start<AuthActivity>(Intent(app, AuthActivity::class.java)) }

    /**
     * setText replaces the field's whole text, so typing into a field again in the loops below
     * leaves no earlier value behind.
     */
    private fun type(id: Int, text: String) = auth.findViewById<EditText>(id).setText(text)
    private fun click(id: Int) = auth.findViewById<View>(id).performClick()

    @Test
    fun loginNeedsBothFieldsAndShowsTheServersError() {
        type(R.id.login_email_et, "john@example.com")
        click(R.id.login_button)
        // Only the e-mail is filled. The empty password alone is enough to fail the local check.
        assertEquals("Enter data", toastText())

        type(R.id.login_password_et, "secret9")
        click(R.id.login_button)
        // The reply comes back asynchronously, so the toast is polled. Its text carries the
        // server's code line before the message.
        waitUntil("the server's error") { toastText() == "2004\nWrong e-mail or password" }
        // A failed login must start no activity.
        assertNull(shadowOf(auth).nextStartedActivity)
    }

    @Test
    fun registeringCreatesTheAccountAndOpensTheProfileSetUp() {
        // Tab 1 is the registration page. Its fields are looked up on the same activity as the
        // login fields.
        auth.tabLayout.getTabAt(1)!!.select()
        type(R.id.email_et_reg, "paul@example.com")
        type(R.id.password_et_reg, "secret3")
        type(R.id.firstname_et_reg, "Paul")
        click(R.id.register_button)

        assertEquals("API", opened(auth, InfoRegisterActivity::class.java).getStringExtra("REGISTER"))
        val man = server.state.man("paul@example.com")!!
        // A new account starts with the server's configured initial coin count and the typed first
        // name.
        assertEquals("Paul" to server.state.initialCoins, man.firstName to man.coins)
        // The token the app keeps in DataStorage must be the one the server issued for this new
        // account.
        assertEquals(man.id, server.state.tokens[DataStorage.token]!!.manId)
    }

    @Test
    fun registrationChecksEachFieldAndShowsTheServersError() {
        auth.tabLayout.getTabAt(1)!!.select()
        // Each case fills e-mail, password and first name in that order and expects the local
        // toast. For example, "sec ret" fails on the space and "Paul2" fails on the digit.
        listOf(
            listOf("", "secret3", "Paul") to "Enter data",
            listOf("paul@example", "secret3", "Paul") to "Wrong email",
            listOf("paul@example.com", "sec ret", "Paul") to
                "Password can't be empty or contains space and special characters and should be between 6 and 12 symbols",
            listOf("paul@example.com", "secret3", "Paul2") to "Wrong Name. It contains special characters or numbers",
        ).forEach { (fields, message) ->
            listOf(R.id.email_et_reg, R.id.password_et_reg, R.id.firstname_et_reg).zip(fields).forEach { (id, text) -> type(id, text) }
            click(R.id.register_button)
            assertEquals(message, toastText())
        }
        // None of the invalid cases may have created an account on the server.
        assertNull(server.state.man("paul@example.com"))

        // The password field still holds the valid value from the last case, so only the e-mail
        // and name change. The e-mail belongs to an existing account.
        type(R.id.email_et_reg, "john@example.com")
        type(R.id.firstname_et_reg, "John")
        click(R.id.register_button)
        waitUntil("the server's error") { toastText() == "2004\nE-mail already registered" }
    }

    @Test
    fun resettingAPasswordAsksTheServerAndReturnsToLogin() {
        click(R.id.tv_forgot)
        // The reset page's fields appear only after the switch, so the test waits until the view
        // exists before typing.
        waitUntil("the reset page") { auth.findViewById<View>(R.id.reset_email_et) != null }
        type(R.id.reset_email_et, "john@example")
        click(R.id.reset_button)
        assertEquals("Wrong email", toastText())

        type(R.id.reset_email_et, "john@example.com")
        click(R.id.reset_button)
        waitUntil("the reply") { toastText() == "Check your email inbox" }
        // The server records each address it was asked to reset. The rejected address must not
        // appear.
        assertEquals(listOf("john@example.com"), server.state.passwordResets)
        // After a successful reset the pager is back on page 0, the login page.
        assertEquals(0, auth.viewPager.currentItem)
    }

    @Test
    fun facebookLoginSignsInWithTheFacebookAccount() {
        click(R.id.facebook_button)
        answerFacebookLogin(auth, "fb-42")

        opened(auth, MainActivity::class.java)
        // single fails unless exactly one man on the server holds the account id the Facebook
        // result carried.
        val man = server.state.men.values.single { it.facebookId == "fb-42" }
        assertEquals(man.id, server.state.tokens[DataStorage.token]!!.manId)
    }

    @Test
    fun loggingOutFromTheDrawerClearsTheSessionAndOpensSignIn() {
        signIn()
        val main = start<MainActivity>(Intent(app, MainActivity::class.java))
        // Counts every stored row of a Realm model, to check what log-out wipes.
        fun <T : RealmObject> stored(type: Class<T>) = Realm.getDefaultInstance().where(type).findAll().size
        // The main screen must fill the local database first, so a zero count afterwards shows
        // that log-out cleared it.
        waitUntil("the online list") { stored(RealmBriefUser::class.java) > 0 }
        // Kept before log-out, because log-out empties DataStorage.token.
        val token = DataStorage.token

        // Runs the drawer item's action directly, without opening the drawer.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.drawer_logout, 0)
        assertEquals("", DataStorage.token)
        assertEquals(0 to 0, stored(RealmOwnMaleProfile::class.java) to stored(RealmBriefUser::class.java))
        opened(main, AuthActivity::class.java)
        assertTrue(main.isFinishing)
        // The server side of log-out may finish after the screen switch, so it is polled.
        waitUntil("the server's logout") { token !in server.state.tokens }
    }
}
