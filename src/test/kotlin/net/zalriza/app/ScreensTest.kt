/*
 * Opens the screens reached from settings and the login page, and checks their content against the
 * in-test server's data: coin packages, service prices, password change, text screens and the
 * terms web page. settings signs in and starts the settings screen. open taps a view and takes the
 * activity that tap started, using AppTest's next. rows waits for a list to reach a given size,
 * then reads one text column per view id.
 */
package net.zalriza.app

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import net.zalriza.app.activities.AuthActivity
import net.zalriza.app.activities.PriceActivity
import net.zalriza.app.activities.PurchaseCoinsActivity
import net.zalriza.app.activities.ResetPasswordActivity
import net.zalriza.app.activities.RichTextActivity
import net.zalriza.app.activities.SettingsActivity
import net.zalriza.app.activities.TermsAndConditionActivity
import net.zalriza.app.core.DataStorage
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

class ScreensTest : AppTest() {

    /** The signed-in man's settings screen, where most of these screens start. */
    private fun settings(): SettingsActivity {
        signIn()
        return start(Intent(app, SettingsActivity::class.java))
    }

    /**
     * The activity type T is chosen by the caller, which must match what the tap starts.
     */
    private fun <T : Activity> open(from: Activity, viewId: Int): T {
        from.findViewById<TextView>(viewId).performClick()
        return next(from)
    }


    /**
     * Returns one list per view id, so each inner list is a column of texts, not a row.
     */
    private fun rows(activity: Activity, listId: Int, count: Int, vararg viewIds: Int): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(listId)
        waitUntil("$count rows") { list.adapter?.itemCount == count }
        return viewIds.map { rowTexts(list, it) }
    }

    @Test
    fun purchaseCoinsListsThePackagesWithThePricePerCoin() {
        val purchase = open<PurchaseCoinsActivity>(settings(), R.id.purchaseCoinsTextView)
        assertEquals(
            listOf(listOf("20", "50", "120", "300"), listOf("$4.99", "$9.99", "$19.99", "$39.99"),
                listOf("25 ¢ / coin", "20 ¢ / coin", "17 ¢ / coin", "13 ¢ / coin")),
            rows(purchase, R.id.purchaseCoinsList, 4, R.id.amountTextView, R.id.priceTextView, R.id.pricePerCoinTextView))
        // The screen sets RESULT_OK as soon as it opens, before any purchase.
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).resultCode)

        // a tapped package opens its payment page, which takes no payment
        boundRow(purchase.findViewById(R.id.purchaseCoinsList), 1).performClick()
        val view = shadowOf(purchase).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        val product = server.state.products[1].productId
        // The page url carries the product id and the session token from DataStorage.
        assertEquals("${server.baseUrl}/purchase?productId=$product&token=${DataStorage.token}", view.dataString)
        val coins = server.state.men[1001]!!.coins
        // A real HTTP GET to the in-test server fetches the page the browser would show.
        val page = OkHttpClient().newCall(Request.Builder().url(view.dataString!!).build()).execute().body!!.string()
        assertTrue(page.contains("50 coins") && page.contains("No payment is taken"))
        // Loading the page does not change the man's coin balance.
        assertEquals(coins, server.state.men[1001]!!.coins)
    }

    @Test
    fun pricesOpenFromPurchaseCoinsAndListTheServicePrices() {
        signIn()
        val purchase = start<PurchaseCoinsActivity>(Intent(app, PurchaseCoinsActivity::class.java))
        // The prices screen is opened through the purchase screen's menu item rather than from
        // settings.
        purchase.onOptionsItemSelected(RoboMenuItem(R.id.action_prices))
        val prices = next<PriceActivity>(purchase)
        assertEquals(
            listOf(listOf("Sending a letter", "Reading a paid letter", "Live chat (charged when the lady answers)"),
                listOf("10 coins", "5 coins", "3 coins")),
            rows(prices, R.id.productList, 3, R.id.productNameEditText, R.id.priceEditText))
    }

    private fun submit(screen: ResetPasswordActivity, old: String, new: String) {
        screen.findViewById<EditText>(R.id.old_password_et).setText(old)
        screen.findViewById<EditText>(R.id.new_password_et).setText(new)
        screen.findViewById<Button>(R.id.change_password_button).performClick()
    }

    @Test
    fun changingThePasswordSetsItOnTheServer() {
        val screen = open<ResetPasswordActivity>(settings(), R.id.changePasswordTextView)
        submit(screen, "secret1", "newSecret7")
        waitUntil("the screen to close") { screen.isFinishing }
        assertEquals("Password changed", toastText())
        assertEquals("newSecret7", server.state.men[1001]!!.password)
    }

    @Test
    fun aShortNewPasswordOrAWrongOldOneIsRefused() {
        signIn()
        val screen = start<ResetPasswordActivity>(Intent(app, ResetPasswordActivity::class.java))
        submit(screen, "secret1", "abc")
        // A too-short new password is refused before any request, so the toast is read right away.
        assertEquals(app.getString(R.string.password_rule), toastText())
        submit(screen, "wrong1", "newSecret7")
        // A wrong old password reaches the server, whose error code and message are shown
        // together.
        waitUntil("the server's error") { toastText() == "2004\nWrong password" }
        // The screen stays open and the password is unchanged after a refusal.
        assertFalse(screen.isFinishing)
        assertEquals("secret1", server.state.men[1001]!!.password)
    }

    @Test
    fun eachTextScreenShowsItsTextUnderItsTitle() {
        val settings = settings()
        listOf(
            Triple(R.id.aboutTextView, R.string.about, R.string.about_text),
            Triple(R.id.imbraTextView, R.string.imbra, R.string.imbra_text),
            Triple(R.id.termsTextView, R.string.terms_and_conditions, R.string.terms_text),
        ).forEach { (viewId, title, text) ->
            val screen = open<RichTextActivity>(settings, viewId)
            // Each text screen shows its title in the action bar and its text in richTextView.
            assertEquals(app.getString(title), screen.supportActionBar!!.title)
            assertEquals(app.getString(text), screen.findViewById<TextView>(R.id.richTextView).text.toString())
        }
    }

    @Test
    fun theRegisterPageTermsLinkLoadsTheServersTermsPage() {
        val auth = next<AuthActivity>(launchApp())
        // Page 1 of the auth pager holds the terms link used below.
        auth.findViewById<ViewPager>(R.id.auth_container).currentItem = 1
        val terms = open<TermsAndConditionActivity>(auth, R.id.tv_terms_and_conditions)
        // The terms page is loaded from the server's base url, not from a local file.
        assertEquals("${server.baseUrl}/androidterms.html", shadowOf(terms.findViewById<WebView>(R.id.termsWebView)).lastLoadedUrl)
    }
}
