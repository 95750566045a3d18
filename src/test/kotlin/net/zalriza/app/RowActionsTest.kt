/*
 * Tests the actions menu of each row in the main screen's four lists (online, favourites, live
 * chat, inbox): blocking, reporting, removing favourites and deleting contacts or correspondence.
 * Each test signs in as man 1001 (john) and waits for the lists. It then opens a row's bottom
 * sheet through its actions button and taps an entry found by its text. Results are checked in two
 * places: server.state (blacklist, favourites, contacts, letters, reports) and the row ids still
 * shown in each list. The main field is set by openMain, or directly in the report test, before
 * any of the list helpers run.
 */
package net.zalriza.app

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import net.zalriza.app.activities.MainActivity
import net.zalriza.app.adapters.listadapters.FavoriteListAdapter
import net.zalriza.app.adapters.listadapters.InboxListAdapter
import net.zalriza.app.adapters.listadapters.LivechatListAdapter
import net.zalriza.app.adapters.listadapters.OnlineListAdapter
import net.zalriza.app.consts.Tags
import net.zalriza.app.fragments.ReportDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class RowActionsTest : AppTest() {

    /**
     * Holds the activity that list, ids, actions and reportDialog read from. It is reassigned
     * after a recreate so these helpers follow the new instance.
     */
    private lateinit var main: MainActivity

    /** Signs in, opens the main screen and waits for its four server lists. */
    private fun openMain(): MainActivity {
        signIn()
        main = start(Intent(app, MainActivity::class.java))
        // Passing the favourites count lets the wait also cover a list extended by a test, such as
        // john.favourites += 38.
        waitUntil("the lists") { listsFilled(main, john.favourites.size) }
        return main
    }

    private fun list(adapter: Class<*>) = pageList(main, adapter)

    /**
     * Each entry is the text of a row's R.id.tv_id view, e.g. "id: 23".
     */
    private fun ids(adapter: Class<*>) = rowTexts(list(adapter), R.id.tv_id)

    /**
     * Collects every view in the dialog whose text contains the given text. single() fails if none
     * or several match, so an ambiguous action label breaks the test.
     */
    private fun Dialog.view(text: String) =
        ArrayList<View>().also { window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    /** Taps the row's actions button, which opens the bottom sheet. */
    private fun actions(adapter: Class<*>, position: Int) {
        val list = list(adapter)
        // A RecyclerView binds a position only once it is laid out, so the row may not exist right
        // after the list updates.
        waitUntil("row $position on screen") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.actions_button).performClick()
    }

    /** Taps the row's actions button, then the action in the bottom sheet. */
    private fun rowAction(adapter: Class<*>, position: Int, action: String) {
        actions(adapter, position)
        ShadowDialog.getLatestDialog().view(action).performClick()
    }

    private fun reportDialog(): ReportDialog {
        // The report dialog is a fragment added under Tags.REPORT_DIALOG, so the test waits for it
        // to attach before casting.
        waitUntil("the report dialog") { main.supportFragmentManager.findFragmentByTag(Tags.REPORT_DIALOG) != null }
        return main.supportFragmentManager.findFragmentByTag(Tags.REPORT_DIALOG) as ReportDialog
    }


    /**
     * Read through server.state on every access, so assertions see the man's current record.
     */
    private val john get() = server.state.men[1001]!!

    @Test
    fun blockingFromTheOnlineListReachesTheServerAndHidesTheLadyEverywhere() {
        openMain()
        // Both taps run inside one block holding the monitor of server.state.
        synchronized(server.state) { // another row's menu is opened before the reply
            rowAction(OnlineListAdapter::class.java, 2, "Block user")
            actions(OnlineListAdapter::class.java, 0)
        }
        // Online row 2 was id 23. After the block only 52, 38 and 17 remain, in their original
        // order.
        waitUntil("Olga off the online list") { ids(OnlineListAdapter::class.java) == listOf("id: 52", "id: 38", "id: 17") }
        assertEquals(setOf(23), john.blacklist)
        // The same block also hides 23 from the inbox and the favourites.
        assertEquals(listOf("id: 17"), ids(InboxListAdapter::class.java))
        assertEquals(listOf<String>(), ids(FavoriteListAdapter::class.java))
    }

    @Test
    fun blockingFromTheFavouriteLiveChatAndInboxRows() {
        john.favourites += 38
        openMain()
        synchronized(server.state) {
            // Favourites row 0 is 38, the one added above. After it goes, only 23 is left.
            rowAction(FavoriteListAdapter::class.java, 0, "Block user")
            actions(FavoriteListAdapter::class.java, 1)
        }
        waitUntil("Elena blocked") { ids(FavoriteListAdapter::class.java) == listOf("id: 23") }
        // The live-chat row blocked here is 17. The inbox, still showing 23, confirms this.
        rowAction(LivechatListAdapter::class.java, 0, "Block user")
        waitUntil("Anna blocked") { list(LivechatListAdapter::class.java).adapter!!.itemCount == 0 }
        assertEquals(listOf("id: 23"), ids(InboxListAdapter::class.java))
        rowAction(InboxListAdapter::class.java, 0, "Block user")
        waitUntil("Olga blocked") { list(InboxListAdapter::class.java).adapter!!.itemCount == 0 }
        // One id is blocked from each list: 38 from favourites, 17 from live chat, 23 from inbox.
        assertEquals(setOf(38, 17, 23), john.blacklist)
        assertEquals(listOf("id: 52"), ids(OnlineListAdapter::class.java))
    }

    @Test
    fun reportingARowSendsTheTextAndThanksTheUser() {
        openMain()
        rowAction(OnlineListAdapter::class.java, 2, "Report user")
        val dialog = reportDialog().dialog!!
        val text = dialog.findViewById<EditText>(R.id.et_report_text)
        // The report text starts prefilled with the row's user id.
        assertEquals("User ID: 23", text.text.toString())
        text.setText("Asks for money")
        dialog.findViewById<View>(R.id.button_submit).performClick()
        waitUntil("the report") { server.state.reports.isNotEmpty() }
        // The stored report has man 1001, type 4, lady 23 and the typed comment.
        assertEquals(listOf(1001, 4, 23, "Asks for money"), server.state.reports.single().run { listOf(manId, type, id, comment) })
        waitUntil("the thanks") { toastText() == "User reported" }
        // The dialog closes only after a successful report.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aReportTheServerRefusesKeepsTheDialogAndOneWithoutAUserIsABadRequest() {
        signIn()
        // The controller is kept so the activity can be recreated later in this test.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        main = controller.get()
        waitUntil("the lists") { listsFilled(main) }
        rowAction(OnlineListAdapter::class.java, 2, "Report user")
        // The lady is removed after the dialog opened, so the server refuses the report. The
        // server's message is "2004\nProfile not found".
        server.state.ladies.remove(23)
        val dialog = reportDialog().dialog!!
        dialog.findViewById<View>(R.id.button_submit).performClick()
        waitUntil("the refusal") { toastText() == "2004\nProfile not found" }
        assertTrue(dialog.isShowing)

        // a dialog the system restores (here after a rotation) has lost the user it was opened for
        main = controller.recreate().get()
        val restored = reportDialog().dialog!!
        restored.findViewById<View>(R.id.button_submit).performClick()
        // The restored dialog answers "Bad request" with no server call, and the reports stay
        // empty.
        assertEquals("Bad request", toastText())
        waitUntil("the dialog to close") { !restored.isShowing }
        assertTrue(server.state.reports.isEmpty())
    }

    @Test
    fun removingAFavouriteReachesTheServerAndEmptiesTheList() {
        john.favourites += 38
        openMain()
        synchronized(server.state) { // another row's menu is opened before the reply
            // Removing favourites row 0 (38) leaves 23, which is removed in the second step.
            rowAction(FavoriteListAdapter::class.java, 0, "Delete from list")
            actions(FavoriteListAdapter::class.java, 1)
        }
        waitUntil("Elena off the favourites") { ids(FavoriteListAdapter::class.java) == listOf("id: 23") }
        rowAction(FavoriteListAdapter::class.java, 0, "Delete from list")
        waitUntil("the favourites to empty") { list(FavoriteListAdapter::class.java).adapter!!.itemCount == 0 }
        assertTrue(john.favourites.isEmpty())
    }

    @Test
    fun deletingAChatContactReachesTheServerAndEmptiesTheList() {
        openMain()
        rowAction(LivechatListAdapter::class.java, 0, "Delete from list")
        waitUntil("the live chats to empty") { list(LivechatListAdapter::class.java).adapter!!.itemCount == 0 }
        assertTrue(john.contacts.isEmpty())
    }

    @Test
    fun deletingACorrespondenceRemovesItsLettersAndAFailureIsShown() {
        openMain()
        // Inbox row 1 is dropped, along with the man's letters from that lady. Only letters from
        // 23 remain.
        rowAction(InboxListAdapter::class.java, 1, "Delete user")
        waitUntil("Anna off the inbox") { ids(InboxListAdapter::class.java) == listOf("id: 23") }
        assertEquals(listOf(23), server.state.letters.filter { it.manId == 1001 }.map { it.ladyId })

        // Clearing the tokens makes the next delete fail with the session alert.
        server.state.tokens.clear()
        rowAction(InboxListAdapter::class.java, 0, "Delete user")
        waitUntil("the session alert") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.prompt_description)?.text == app.getString(R.string.session_hsa_expired)
        }
        // A refused delete leaves the row in the list.
        assertEquals(listOf("id: 23"), ids(InboxListAdapter::class.java))
    }
}
