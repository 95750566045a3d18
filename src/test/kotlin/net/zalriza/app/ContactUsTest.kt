/*
 * Tests the contact form: attachments are added, removed and uploaded, and the send action must
 * wait for uploads and for every field. open signs in, grants storage read so images can be
 * picked, and fills the subject and message. The server's record is the check: each sent message
 * keeps the man id, the texts and the upload ids of its attachments. Their file names and types
 * are looked up in server.state.uploads.
 */
package net.zalriza.app

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import net.zalriza.app.activities.ContactUsActivity
import net.zalriza.app.adapters.listadapters.LetterPhotoListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContactUsTest : AppTest() {

    private fun open(subject: String, message: String): ContactUsActivity {
        signIn()
        // Granted before the screen starts, so the image picker is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val contact = start<ContactUsActivity>(Intent(app, ContactUsActivity::class.java))
        contact.findViewById<EditText>(R.id.subject_et).setText(subject)
        contact.findViewById<EditText>(R.id.message_et).setText(message)
        return contact
    }

    @Test
    fun aMessageWithTwoAttachmentsReachesTheServerAndTheScreenCloses() {
        val contact = open("Coins", "Where are my coins?")
        val add = contact.findViewById<View>(R.id.addAttachmentButton)
        val list = contact.findViewById<RecyclerView>(R.id.contactUsAttachmentList)
        // Fails at once if the add button is already hidden.
        fun attach(name: String) {
            assertEquals(View.VISIBLE, add.visibility)
            add.performClick()
            pickImage(contact, name)
        }
        // Polls the adapter until no attachment is still uploading.
        fun uploaded() = waitUntil("the uploads") { !(list.adapter as LetterPhotoListAdapter).isItemUploading() }
        attach("wrong-file.png")
        uploaded()
        // Row 0 holds the first file, and its action button removes it.
        boundRow(list, 0).findViewById<View>(R.id.iv_action_button_attachment).performClick() // removed: not sent
        attach("right-file.png")
        uploaded()
        var redraws = 0
        // late.png is added and removed while this block holds the lock on server.state. It sits
        // in row 1 because right-file.png is row 0.
        synchronized(server.state) { // removed while it uploads: not sent
            attach("late.png")
            boundRow(list, 1).findViewById<View>(R.id.iv_action_button_attachment).performClick()
            // The observer counts change notices, so the test knows when the adapter updated after
            // the removal.
            list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { redraws++ } })
        }
        waitUntil("the end of its upload") { redraws > 0 }
        attach("two.jpg")
        shadowOf(contact).clickMenuItem(R.id.action_send) // while two.jpg uploads: nothing is sent
        uploaded()
        // After two.jpg the add button is hidden.
        assertTrue(add.visibility != View.VISIBLE)

        shadowOf(contact).clickMenuItem(R.id.action_send)
        waitUntil("the message") { contact.isFinishing }
        val sent = server.state.contactMessages.single()
        assertEquals(listOf(1001, "Coins", "Where are my coins?"), listOf(sent.manId, sent.subject, sent.text))
        // Only the two kept files are attached, in the order they were added.
        assertEquals(listOf("right-file.png", "two.jpg"), sent.attachments.map { server.state.uploads[it]!!.fileName })
        // Every stored upload, the removed ones included, has type ADMIN.
        assertEquals(setOf("ADMIN"), server.state.uploads.values.map { it.type }.toSet())
    }

    @Test
    fun withoutAMessageNothingIsSent() {
        val contact = open("Coins", "")
        shadowOf(contact).clickMenuItem(R.id.action_send)
        // The toast carries the code line and names the missing field. Nothing is stored, and the
        // screen stays open.
        assertEquals("2004\nFill in all fields", toastText())
        assertFalse(contact.isFinishing)
        assertTrue(server.state.contactMessages.isEmpty())
    }
}
