/*
 * Checks the man's own profile screen and the photo editor it opens: editing, validating,
 * cancelling and saving fields and photos against the test server. open signs in and waits for
 * both the first name and the toolbar's coin count, so edits start from loaded data. pickImage
 * answers a gallery request with a generated PNG, and boundRow builds one row of a list outside
 * its layout; InboxTest uses pickImage too. Saved values are read back from server.state for man
 * 1001, and from DataManager where the app's own copy matters.
 */
package net.zalriza.app

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.weiwangcn.betterspinner.library.BetterSpinner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Calendar
import javax.imageio.ImageIO
import net.zalriza.app.activities.EditPhotoActivity
import net.zalriza.app.activities.OwnProfileActivity
import net.zalriza.app.adapters.listadapters.EditPhotoListAdapter
import net.zalriza.app.core.DataManager
import net.zalriza.server.Upload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Picks [name], a small PNG the gallery offers, in the gallery the activity has just opened for a result. */
internal fun pickImage(activity: Activity, name: String) {
    // The activity must already have started a gallery pick for a result; this takes that request
    // off the shadow's queue.
    val pick = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_PICK, pick.intent.action)
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data) // the shared storage's pictures
    val image = Uri.parse("content://gallery.example/images/$name")
    // Encodes a 4 by 4 RGB image as PNG, so any code that decodes the picked file gets a valid
    // image.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    // The content resolver's shadow returns these bytes for the picked URI, so every name that is
    // picked gets the same PNG.
    shadowOf(activity.contentResolver).registerInputStreamSupplier(image) { png.inputStream() }
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
}

/** One row of the list, bound as the list binds it. */
internal fun boundRow(list: RecyclerView, position: Int): View = list.adapter!!.let { adapter ->
    adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
}

class OwnProfileTest : AppTest() {
    /**
     * A getter, so each read sees the server's current entry for man 1001.
     */
    private val john get() = server.state.men[1001]!!

    private fun open(): OwnProfileActivity {
        signIn()
        val profile = start<OwnProfileActivity>(Intent(app, OwnProfileActivity::class.java))
        // Waiting for both values keeps edits from starting before the profile and the balance
        // have loaded.
        waitUntil("the own profile and balance") { profile.field(R.id.et_first_name) == "John" && profile.coins() == "100" }
        return profile
    }

    private fun Activity.field(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.coins() = findViewById<Toolbar>(R.id.toolbar_profile).menu.findItem(R.id.action_show_coins)
        .actionView?.findViewById<TextView>(R.id.tv_coin_amount)?.text.toString()

    private fun pickBirthday(profile: Activity, year: Int, month: Int, day: Int) {
        profile.findViewById<View>(R.id.et_birthday).performClick()
        // The cast fails the test unless tapping the field showed a DatePickerDialog as the latest
        // dialog.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for the dialog to close lets its date handling finish before the field is read.
        waitUntil("the picked date") { !picker.isShowing }
    }

    @Test
    fun editedFieldsAreSavedOnTheServer() {
        // The server offers this country with a leading space, and the man already has it set.
        server.state.countries += " Côte d'Ivoire"
        john.country = " Côte d'Ivoire"
        val profile = open()
        val country = profile.findViewById<BetterSpinner>(R.id.spinner_country)
        // The spinner shows the name without the leading space.
        assertEquals("Côte d'Ivoire", country.text.toString())
        profile.findViewById<View>(R.id.button_edit).performClick()
        assertTrue(profile.findViewById<View>(R.id.et_first_name).isEnabled)
        profile.findViewById<EditText>(R.id.et_first_name).setText("Johnny")
        profile.findViewById<EditText>(R.id.et_prof).setText("Pilot")
        country.performClick()
        waitUntil("the country list") { country.adapter.count == server.state.countries.size && country.isPopupShowing }
        // The added country is the last entry of the offered list, and it is shown trimmed there
        // too.
        assertEquals("Côte d'Ivoire", country.adapter.getItem(country.adapter.count - 1))
        // Canada is selected by its index in the server's list, and performCompletion puts it into
        // the spinner's text.
        country.listSelection = server.state.countries.indexOf("Canada")
        country.performCompletion()
        pickBirthday(profile, 1980, 4, 15)
        // The picker's month is zero-based, so month 4 shows as 5; the field has no leading zeros,
        // while the server stores "1980/05/15".
        assertEquals("1980-5-15", profile.field(R.id.et_birthday))

        profile.findViewById<View>(R.id.save_button).performClick()
        waitUntil("the saved profile") { john.firstName == "Johnny" }
        assertEquals(listOf("Pilot", "Canada", "1980/05/15"), listOf(john.occupation, john.country, john.birthday))
        // Saving ends editing, so the fields are disabled again.
        assertFalse(profile.findViewById<View>(R.id.et_first_name).isEnabled)
        assertEquals("Johnny  Smith", profile.field(R.id.profile_name))

        // a later edit that is cancelled keeps what was saved
        profile.findViewById<View>(R.id.button_edit).performClick()
        profile.findViewById<EditText>(R.id.et_first_name).setText("Zed")
        shadowOf(profile).clickMenuItem(R.id.action_cancel)
        assertEquals("Johnny", profile.field(R.id.et_first_name))
        // Cancel restores both the field and DataManager's copy to the last saved name.
        assertEquals("Johnny", DataManager.getInstance().getOwnProfile().firstName)
    }

    @Test
    fun aTooYoungBirthdayOrNoFirstNameIsRefusedAndCancelRestores() {
        val profile = open()
        profile.findViewById<View>(R.id.button_edit).performClick()
        // A birthday ten years back is under the 18-year limit, so it is refused, and the field
        // keeps the stored 1982-3-7.
        pickBirthday(profile, Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 1)
        assertEquals("The date cannot be less than 18 and more than 100 years!", toastText())
        assertEquals("1982-3-7", profile.field(R.id.et_birthday))

        val firstName = profile.findViewById<EditText>(R.id.et_first_name)
        // A name made only of a space counts as no name.
        firstName.setText(" ")
        profile.findViewById<View>(R.id.save_button).performClick()
        assertEquals("Enter first name", toastText())
        // After the refusal the form stays in edit mode.
        assertTrue(firstName.isEnabled)

        firstName.setText("Zed")
        shadowOf(profile).clickMenuItem(R.id.action_cancel)
        assertEquals("John", firstName.text.toString())
        assertFalse(firstName.isEnabled)
        // Nothing reached the server.
        assertEquals("John", john.firstName)
    }

    @Test
    fun editedPhotosAreSavedWithTheFirstAsProfilePhoto() {
        // Two existing man photos, ids 5 and 6, with empty bytes, so the profile opens with them.
        listOf(5, 6).forEach { server.state.uploads[it] = Upload("PHOTO_MAN", "old$it.png", "image/png", byteArrayOf()) }
        john.photos = mutableListOf(5, 6)
        val profile = open()
        val own = DataManager.getInstance().getOwnProfile()
        waitUntil("the own photos") { own.photos?.toList() == listOf(5, 6) }
        // a refused balance save restores the own profile from itself
        DataManager.getInstance().cancelOwnProfileEditing(own)
        // The photo list survives that cancel unchanged.
        assertEquals(listOf(5, 6), own.photos?.toList())
        profile.findViewById<View>(R.id.button_edit).performClick()
        profile.findViewById<View>(R.id.profile_photo).performClick()
        val photos = shadowOf(profile).nextStartedActivity
        // The photo editor receives the ids in order under "PHOTO_IDS".
        assertEquals(listOf(5, 6), photos.getIntegerArrayListExtra("PHOTO_IDS"))
        val edit = start<EditPhotoActivity>(photos)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val grid = edit.findViewById<RecyclerView>(R.id.rvPhotos)
        val slots = mutableListOf<Int>() // where each new slot is reported, counted from the end
        grid.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { slots += grid.adapter!!.itemCount - positionStart }
        })
        fun button(position: Int) = boundRow(grid, position).findViewById<View>(R.id.iv_action_button)
        listOf("a.png", "b.jpg").forEach { name ->
            button(grid.adapter!!.itemCount - 1).performClick()
            ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("SELECT_PHOTO").performClick()
            pickImage(edit, name)
            // Each upload must finish before the next pick begins.
            waitUntil("the upload of $name") { !(grid.adapter as EditPhotoListAdapter).isItemUploading() }
        }
        // The labels 1 to 4 belong to old5, old6, a and b, and the add slot has an empty label.
        assertEquals(listOf("1", "2", "3", "4", ""), (0..4).map { boundRow(grid, it).findViewById<TextView>(R.id.tv_number).text.toString() })
        assertEquals(listOf(1, 1), slots) // at the last position
        // The first item's button drops photo 5.
        button(0).performClick()

        shadowOf(edit).clickMenuItem(R.id.menu_save)
        waitUntil("the saved photos") { edit.isFinishing }
        // The save keeps the remaining order: old6, then the two new uploads.
        assertEquals(listOf("old6.png", "a.png", "b.jpg"), john.photos.map { server.state.uploads[it]!!.fileName })
        // The first photo left, id 6, becomes the profile photo.
        assertEquals(6, john.profilePhoto)
        // Every upload is stored as PHOTO_MAN, old and new alike.
        assertEquals(setOf("PHOTO_MAN"), server.state.uploads.values.map { it.type }.toSet())
    }

    @Test
    fun anEmptyPhotoListIsNotSaved() {
        signIn()
        val edit = start<EditPhotoActivity>(Intent(app, EditPhotoActivity::class.java).putIntegerArrayListExtra("PHOTO_IDS", arrayListOf()))
        shadowOf(edit).clickMenuItem(R.id.menu_save)
        // The editor refuses to save an empty list, shows a toast and stays open.
        assertEquals("Photo list is empty", toastText())
        assertFalse(edit.isFinishing)
    }
}
