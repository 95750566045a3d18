/*
 * Drives the letters screen under Robolectric against the test server, checking what the app shows
 * against server.state and that server.state changes as the screen is used. Each test signs in,
 * opens the inbox for one lady, either directly, through her profile or from a push, and waits for
 * the list to settle before it reads rows. Rows are read after a forced tall layout, so every
 * position has a bound view, and the last row is the compose row the send tests type into and tap.
 * Balances are checked in two places: on the server for man 1001 and in the app's own profile.
 */
package net.zalriza.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.zalriza.app.activities.InboxActivity
import net.zalriza.app.activities.ProfileActivity
import net.zalriza.app.adapters.LettersAdapter
import net.zalriza.app.core.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class InboxTest : AppTest() {

    /**
     * Starts the inbox as a profile would, with the lady's id under "id" and her server first name
     * under "NAME"; the `!!` fails the test at once for an id the server state does not hold.
     */
    private fun inbox(ladyId: Int) = start<InboxActivity>(Intent(app, InboxActivity::class.java)
        .putExtra("id", ladyId).putExtra("NAME", server.state.ladies[ladyId]!!.firstName))

    private fun list(inbox: Activity) = inbox.findViewById<RecyclerView>(R.id.lettersRecyclerView)

    /** Every row of the list, laid out tall enough to hold them all. */
    private fun rows(list: RecyclerView): List<View> {
        // findViewHolderForAdapterPosition only finds holders the layout has created, so the list
        // is measured and laid out at 1080 by 20000 pixels to make room for every row; a row that
        // still does not fit makes the `!!` fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The letter text of each letter row; the compose row has none. */
    private fun letterTexts(list: RecyclerView) = rows(list).mapNotNull {
        (it.findViewById<TextView?>(R.id.receivedLetterTextView) ?: it.findViewById<TextView?>(R.id.sentLetterTextView))?.text?.toString()
    }

    /**
     * Counts letters on the server between man 1001 and the given lady, whichever way they were
     * sent.
     */
    private fun letterCount(ladyId: Int) = server.state.letters.count { it.manId == 1001 && it.ladyId == ladyId }

    /**
     * The balance the app holds for the signed-in man, which matches the server only once the app
     * has reloaded it.
     */
    private fun coins() = DataManager.getInstance().getOwnProfile().coins

    @Test
    fun theProfilesMessageButtonOpensTheLettersOfTheCorrespondence() {
        signIn()
        val profile = start<ProfileActivity>(Intent(app, ProfileActivity::class.java).putExtra("id", 17))
        waitUntil("the profile") { profile.findViewById<TextView>(R.id.profile_title_name).text.startsWith("Anna") }
        profile.findViewById<Button>(R.id.profile_button_message).performClick()

        val inbox = next<InboxActivity>(profile)
        assertEquals("Anna", inbox.supportActionBar!!.title)
        // Server order is the expected screen order, so the wait fails on a missing, extra or
        // misplaced letter.
        val expected = server.state.letters.filter { it.manId == 1001 && it.ladyId == 17 }.map { it.text }
        waitUntil("the letters") { letterTexts(list(inbox)) == expected }
        // the compose row follows the letters; the free unread letter on top is marked read
        assertEquals(expected.size + 1, list(inbox).adapter!!.itemCount)
        waitUntil("the first letter read") { server.state.letters.first { it.id == 1L }.isRead }
    }

    @Test
    fun aLetterPushOpensTheInboxTitledWithHerNameAndHerRowsShowItOnceHerProfileArrives() {
        signIn()
        val letters = DataManager.getInstance().getLetters(17)
        waitUntil("the letters") { letters.size == 2 }
        // The saved intent is what tapping the push would start, so the inbox opens exactly as the
        // notification opens it.
        val open = shadowOf(annasLetterPush().contentIntent).savedIntent
        // the letters show before her profile arrives
        val inbox = synchronized(server.state) { start<InboxActivity>(open).also { rows(list(it)) } }
        waitUntil("her name") { inbox.supportActionBar!!.title == "Anna" }
        // Only received rows carry nameReceivedEditText, so the single entry shows that one of her
        // two letters is from her and that its row now shows her name.
        assertEquals(listOf("Anna"), rows(list(inbox)).mapNotNull { it.findViewById<TextView?>(R.id.nameReceivedEditText)?.text?.toString() })
    }

    @Test
    fun readingAPayableLetterChargesForItAndShowsItWhole() {
        signIn()
        val inbox = inbox(23)
        val letter = server.state.letters.first { it.ladyId == 23 }
        waitUntil("the preview") { letterTexts(list(inbox)).size == 1 }
        // Before paying, the row shows a preview that differs from the letter's full text.
        assertNotEquals(letter.text, letterTexts(list(inbox))[0])
        val row = rows(list(inbox))[0]
        assertEquals(View.GONE, row.findViewById<View>(R.id.attachmentIncomingRecyclerView).visibility)

        row.findViewById<View>(R.id.readLetterButton).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        waitUntil("the whole letter") { letterTexts(list(inbox)) == listOf(letter.text) }
        // The server took 5 of man 1001's 100 coins; the app's balance is awaited separately
        // because it changes only on its own reply.
        assertEquals(95, server.state.men[1001]!!.coins)
        waitUntil("the balance") { coins() == 95 }
        rows(list(inbox))[0].apply {
            assertEquals(View.GONE, findViewById<View>(R.id.readLetterButton).visibility)
            assertEquals(View.VISIBLE, findViewById<View>(R.id.attachmentIncomingRecyclerView).visibility)
        }
    }

    @Test
    fun withTooFewCoinsReadingAPayableLetterPromptsToBuyCoins() {
        // Man 1002 holds 0 coins, so the charge cannot be paid.
        signIn("mike@example.com", "secret2")
        val inbox = inbox(31)
        waitUntil("the preview") { letterTexts(list(inbox)).size == 1 }
        rows(list(inbox))[0].findViewById<View>(R.id.readLetterButton).performClick()

        waitUntil("the prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.insufficient_funds),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.prompt_description).text.toString())
        // The refusal leaves the server untouched: the balance is still 0 and the letter is still
        // payable.
        assertEquals(0, server.state.men[1002]!!.coins)
        assertEquals(true, server.state.letters.first { it.ladyId == 31 }.isPayable)
    }

    @Test
    fun sendingALetterWithAPhotoUploadsItAndShowsTheLetter() {
        signIn()
        val inbox = inbox(17)
        waitUntil("the letters") { letterTexts(list(inbox)).size == 2 }
        val compose = rows(list(inbox)).last()

        // add a photo: the source sheet, the library, then the picker's result
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Each pick taps the compose row's photo slot, chooses "SELECT_PHOTO" in the source dialog
        // and answers the gallery request; the same PNG bytes back every name, so only the name in
        // the picked URI differs between the two picks.
        fun pick(name: String) {
            compose.findViewById<View>(R.id.addFirstPhotoLayout).performClick()
            ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<Button>("SELECT_PHOTO").performClick()
            pickImage(inbox, name)
        }
        pick("holiday.gif")
        // The gif is refused with a toast, and the single() below shows that it never reached the
        // server.
        assertEquals("This file format is not supported.\nOnly PNG and JPG formats are allowed", toastText())
        pick("holiday.png")
        waitUntil("the upload") { server.state.uploads.isNotEmpty() }
        val uploadId = server.state.uploads.keys.single()
        // Letter attachments are stored as ORDINARY, whereas OwnProfileTest sees profile photos
        // stored as PHOTO_MAN.
        assertEquals("ORDINARY", server.state.uploads[uploadId]!!.type)

        // The send below must carry this id, so the test waits until the adapter's attachment list
        // holds exactly this id.
        waitUntil("the uploaded id") { (list(inbox).adapter as LettersAdapter).attachmentAdapter.getIdList() == listOf(uploadId) }

        rows(list(inbox)).last().apply {
            findViewById<EditText>(R.id.sentLetterEditText).setText("Lovely photo, here is mine")
            findViewById<Button>(R.id.sendButton).performClick()
        }
        waitUntil("the letter") { letterCount(17) == 3 }
        val sent = server.state.letters.last()
        assertEquals(listOf("Lovely photo, here is mine", listOf(uploadId)), listOf(sent.text, sent.attachments))
        waitUntil("the sent letter in the list") { letterTexts(list(inbox)).last() == sent.text }
        assertEquals("", rows(list(inbox)).last().findViewById<EditText>(R.id.sentLetterEditText).text.toString())
        // The send lowers the balance from 100 to 90 coins.
        waitUntil("the balance") { coins() == 90 }
        // The inbox reports RESULT_OK to whatever started it, and LadyProfileTest checks that the
        // profile passes this on.
        assertEquals(Activity.RESULT_OK, shadowOf(inbox).resultCode)
    }

    @Test
    fun anEmptyLetterWithoutAttachmentIsNotSent() {
        signIn()
        val inbox = inbox(17)
        waitUntil("the letters") { letterTexts(list(inbox)).size == 2 }
        rows(list(inbox)).last().findViewById<Button>(R.id.sendButton).performClick()
        // The pause gives any send the tap might have started time to reach the server, so that a
        // toast or a third letter would show in the checks below.
        Thread.sleep(300)
        waitUntil("any reply") { true }
        // a request would have been refused with an error toast
        assertNull(ShadowToast.getLatestToast())
        assertEquals(2, letterCount(17))
        // With nothing sent, the inbox does not report RESULT_OK.
        assertNotEquals(Activity.RESULT_OK, shadowOf(inbox).resultCode)
    }
}
