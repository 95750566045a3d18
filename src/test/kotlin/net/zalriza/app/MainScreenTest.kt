/*
 * Checks the main screen of a signed-in man: its pager pages, each found by the exact class of its
 * list adapter, the drawer header, restarts and rotation, pull to refresh, the drawer's menu
 * items, logging out and the back button. openMain signs in and waits until the server-filled
 * lists reach their fixture counts, so every test starts from the same filled screen. Screens the
 * drawer starts are read from the activity shadow's queue in the order they were started, and
 * their results are fed back with receiveResult.
 */
package net.zalriza.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import io.realm.Realm
import net.zalriza.app.activities.AuthActivity
import net.zalriza.app.activities.ContactUsActivity
import net.zalriza.app.activities.MainActivity
import net.zalriza.app.activities.PurchaseCoinsActivity
import net.zalriza.app.activities.RichTextActivity
import net.zalriza.app.activities.SettingsActivity
import net.zalriza.app.adapters.listadapters.BaseListAdapter
import net.zalriza.app.adapters.listadapters.FavoriteListAdapter
import net.zalriza.app.adapters.listadapters.InboxListAdapter
import net.zalriza.app.adapters.listadapters.LivechatListAdapter
import net.zalriza.app.adapters.listadapters.OnlineListAdapter
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.models.RealmBriefUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The main screen's lists of a signed-in man, found by their adapters, as MainActivity hands them to its pages. */
fun pageList(main: MainActivity, adapter: Class<*>): RecyclerView {
    val pager = main.findViewById<ViewPager>(R.id.container)
    // Only pages the pager has already created are searched, and first throws if none matches; the
    // class must match exactly, so BaseListAdapter finds only a page whose adapter is that class
    // itself, not one of its subclasses.
    return (0 until pager.childCount).map { pager.getChildAt(it).findViewById<RecyclerView>(R.id.rv_lady_list) }
        .first { it.adapter!!.javaClass == adapter }
}

/** True once John's four server lists are filled: live chats, online, inbox and favourites. */
fun listsFilled(main: MainActivity, favourites: Int = 1) = listOf(LivechatListAdapter::class.java to 1, OnlineListAdapter::class.java to 4,
    InboxListAdapter::class.java to 2, FavoriteListAdapter::class.java to favourites).all { (a, n) -> pageList(main, a).adapter!!.itemCount == n }

class MainScreenTest : AppTest() {

    /**
     * Returns only after listsFilled holds with its default of one favourite.
     */
    private fun openMain(): MainActivity {
        signIn()
        val main = start<MainActivity>(Intent(app, MainActivity::class.java))
        waitUntil("the lists") { listsFilled(main) }
        return main
    }

    /**
     * Reads a text view in the drawer's first header view.
     */
    private fun header(main: MainActivity, id: Int) =
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(id).text.toString()

    @Test
    fun theFivePagesAndTheDrawerHeaderFillFromTheServer() {
        val main = openMain()
        val inbox = pageList(main, InboxListAdapter::class.java)
        assertEquals(listOf("Anna"), rowTexts(pageList(main, LivechatListAdapter::class.java), R.id.tv_first_name))
        // Online ids run from highest to lowest.
        assertEquals(listOf("id: 52", "id: 38", "id: 23", "id: 17"), rowTexts(pageList(main, OnlineListAdapter::class.java), R.id.tv_id))
        // the newest correspondence first, with its unread and total letters
        assertEquals(listOf("Olga", "Anna"), rowTexts(inbox, R.id.tv_first_name))
        // Each correspondence shows one unread letter, and the second one has two letters in all.
        assertEquals(listOf("1", "1"), rowTexts(inbox, R.id.first_value))
        assertEquals(listOf("1", "2"), rowTexts(inbox, R.id.second_value))
        assertEquals(listOf("Olga"), rowTexts(pageList(main, FavoriteListAdapter::class.java), R.id.tv_first_name))
        // The fifth page uses BaseListAdapter itself and stays empty.
        assertEquals(0, pageList(main, BaseListAdapter::class.java).adapter!!.itemCount)

        waitUntil("the drawer header") { header(main, R.id.drawer_coins) == "Coins: 100" }
        assertEquals(listOf("John Smith", "1001", "john@example.com"),
            listOf(R.id.drawer_name, R.id.drawer_id, R.id.drawer_mail).map { header(main, it) })
    }

    @Test
    fun aContactWhoseChatBeganBeforeTheContactsArrivedIsAmongTheLiveChats() {
        // a stream or a message made her conversation before her user row was stored
        DataManager.getInstance().getConversation(17)
        // openMain waits for exactly one live chat row, so the conversation made early must end up
        // as that row, neither missing nor doubled.
        openMain()
    }

    @Test
    fun aNewStartAndARotationShowTheStoredLists() {
        openMain()
        // the server's replies change nothing stored, so no change listener runs on this start
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        waitForReplies()
        // The lists are checked once, with no further waiting, after the replies are in.
        assertTrue(listsFilled(controller.get()))
        // the pager restores its pages after a rotation
        val rotated = controller.recreate().get()
        waitForReplies()
        assertTrue(listsFilled(rotated))
        assertEquals(listOf("Olga", "Anna"), rowTexts(pageList(rotated, InboxListAdapter::class.java), R.id.tv_first_name))
        assertEquals(listOf("Anna"), rowTexts(pageList(rotated, LivechatListAdapter::class.java), R.id.tv_first_name))
    }

    @Test
    fun pullingToRefreshPicksUpAServerSideChange() {
        val main = openMain()
        val online = pageList(main, OnlineListAdapter::class.java)
        // Lady 31 goes online only on the server, so only a reload can show her.
        server.state.ladies[31]!!.isOnline = true
        // A test cannot swipe, so the refresh listener is read from SwipeRefreshLayout's private
        // mListener field and called directly.
        val refresh = online.parent as SwipeRefreshLayout
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("Maria in the online list") { online.adapter!!.itemCount == 5 }
        // Lady 31 takes her place by id among the others.
        assertEquals(listOf("id: 52", "id: 38", "id: 31", "id: 23", "id: 17"), rowTexts(online, R.id.tv_id))
        // The refresh indicator is off once the reload is done.
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun drawerItemsOpenTheirScreensAndAPurchaseUpdatesTheCoins() {
        val main = openMain()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        val shadow = shadowOf(main)

        // Each started intent is taken off the shadow's queue in turn, so the checks follow the
        // order of the taps.
        menu.performIdentifierAction(R.id.drawer_contact, 0)
        assertEquals(ContactUsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.drawer_about, 0)
        val about = shadow.nextStartedActivity
        assertEquals(RichTextActivity::class.java.name to "ABOUT", about.component!!.className to about.getStringExtra("TYPE"))
        menu.performIdentifierAction(R.id.drawer_settings, 0)
        val settings = shadow.nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name to 5, settings.intent.component!!.className to settings.requestCode)
        assertTrue(settings.intent.hasExtra("PUSH"))
        menu.performIdentifierAction(R.id.drawer_purchase_coins, 0)
        val purchase = shadow.nextStartedActivityForResult
        assertEquals(PurchaseCoinsActivity::class.java.name to 4, purchase.intent.component!!.className to purchase.requestCode)

        waitUntil("the drawer header") { header(main, R.id.drawer_coins) == "Coins: 100" }
        // The balance changes only on the server; the purchase's RESULT_OK is what makes the
        // header reload it, so it goes from 100 to 150.
        server.state.men[1001]!!.coins = 150
        shadow.receiveResult(purchase.intent, Activity.RESULT_OK, null)
        waitUntil("the new balance") { header(main, R.id.drawer_coins) == "Coins: 150" }

        // leaving Settings without asking to log out keeps the session
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertFalse(main.isFinishing)
    }

    @Test
    fun loggingOutFromTheDrawerOrFromSettingsEndsTheSession() {
        val main = openMain()
        // Waits until the chat manager of the shared service reports that it is connected.
        fun chat(what: String) = waitUntil(what) { service.chatManager.state == ChatManager.ConnectionState.connected }
        chat("the chat connection")
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.drawer_logout, 0)
        val auth = shadowOf(main).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, auth.component!!.className)
        // Logging out starts the sign-in screen and finishes the main screen.
        assertTrue(main.isFinishing)
        waitUntil("the server to end the session") { server.state.tokens.isEmpty() }
        // Logging out also empties the brief user records stored in the default Realm.
        assertEquals(0, Realm.getDefaultInstance().where(RealmBriefUser::class.java).findAll().size)
        start<AuthActivity>(auth) // the sign-in screen ends the chat session

        // A second sign-in and main screen in the same test, after the first session has ended.
        val again = openMain()
        chat("the new chat connection") // it alone follows the network
        // Counted on the connectivity service's shadow, a callback left over from the first
        // session would make this 2.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
        val settings = shadowOf(again)
        again.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.drawer_settings, 0)
        // A RESULT_OK from Settings is taken as a request to log out, which ends the session just
        // as the drawer item does.
        settings.receiveResult(settings.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(AuthActivity::class.java.name, settings.nextStartedActivity.component!!.className)
        waitUntil("the server to end the second session") { server.state.tokens.isEmpty() }
    }

    /** Moves the drawer as the screen's animation frames would, until the condition holds. */
    private fun slide(drawer: DrawerLayout, what: String, condition: () -> Boolean) = waitUntil(what) {
        // Each poll moves the main looper's clock forward by 50 ms, and computeScroll applies the
        // drawer's scroller step for that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        drawer.computeScroll()
        condition()
    }

    @Test
    fun backClosesTheDrawerThenReturnsToOnlineThenSendsTheAppToTheBackground() {
        val main = openMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_main)
        val pager = main.findViewById<ViewPager>(R.id.container)
        // The toolbar's home item opens the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home)
        slide(drawer, "the drawer to open") { drawer.isDrawerOpen(Gravity.START) }
        // Page 3 is the favourites page, and the toolbar title follows it.
        pager.currentItem = 3
        assertEquals("Favorites", main.findViewById<Toolbar>(R.id.toolbar).title)

        main.onBackPressed()
        slide(drawer, "the drawer to close") { !drawer.isDrawerOpen(Gravity.START) }
        // The first back press only closes the drawer and leaves the page as it is.
        assertEquals(3, pager.currentItem)
        main.onBackPressed()
        // From another page, back returns to the online page at index 1.
        assertEquals(1, pager.currentItem)
        assertEquals("Online", main.findViewById<Toolbar>(R.id.toolbar).title)
        assertFalse(shadowOf(main).isTaskMovedToBack)
        main.onBackPressed()
        // On the online page, back moves the task to the background instead of finishing the
        // activity.
        assertTrue(shadowOf(main).isTaskMovedToBack)
        assertFalse(main.isFinishing)
    }
}
