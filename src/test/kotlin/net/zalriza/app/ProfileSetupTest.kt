/*
 * Drives the profile set-up screen of a freshly registered man (1003) through its photo and
 * birthday steps, checking what the in-test server stores and which screen opens next. openSetUp
 * puts the man into server.state before signing him in, and builds the screen with the "REGISTER"
 * extra. The helpers are built from one tap helper. pick feeds a gallery result through the photo
 * dialog, the permission request and the pick intent, in the order the screen asks for them.
 * chooseBirthday answers the date dialog. The main looper is idled between steps so that posted
 * work has run before each check.
 */
package net.zalriza.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import javax.imageio.ImageIO
import net.zalriza.app.activities.InfoRegisterActivity
import net.zalriza.app.activities.MainActivity
import net.zalriza.app.fragments.LoadingDialog
import net.zalriza.server.Man
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class ProfileSetupTest : AppTest() {
    /**
     * Stored in server.state by openSetUp. The same object is read back in the assertions, so its
     * profilePhoto, photos and birthday show what the server saved.
     */
    private val man = Man(1003, "paul@example.com", "secret3", "Paul", coins = 20)

    /** The set-up screen of a man who has just registered. */
    private fun openSetUp(): ActivityController<InfoRegisterActivity> {
        // Must come before signIn so the server can find the man by his email and password.
        server.state.men[man.id] = man
        signIn(man.email, man.password)
        return Robolectric.buildActivity(InfoRegisterActivity::class.java, Intent(app, InfoRegisterActivity::class.java).putExtra("REGISTER", "API")).setup()
    }

    /**
     * The loading dialog counts as showing while a fragment tagged with LoadingDialog's class name
     * is attached.
     */
    private fun loading(setUp: InfoRegisterActivity) = setUp.fragmentManager.findFragmentByTag(LoadingDialog::class.java.name) != null

    /** Picks a picture from the gallery through the photo dialog; the gallery hands over a content uri. */
    private fun pick(setUp: InfoRegisterActivity, name: String) {
        // The file name is the last path segment of the uri. The same bytes are served for every
        // name, so the two tests differ only by name.
        val picture = Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2F$name")
        // Encodes a 4×4 RGB image as PNG in memory. It is used as the picture's content.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Every stream opened for this uri returns a fresh copy of the PNG bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picture) { ByteArrayInputStream(png) }
        setUp.findViewById<View>(R.id.photo_title).performClick()
        // The photo dialog's choice is found by its view tag, not by its text.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("SELECT_PHOTO").performClick()
        val asked = shadowOf(setUp).lastRequestedPermission // the user allows reading the pictures
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The permission is granted in the shadow first and then reported to the screen. The
        // screen goes on to start the gallery only after this call.
        setUp.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val gallery = shadowOf(setUp).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, gallery.action)
        // The gallery answers RESULT_OK with the picture uri as data, just as a real pick does.
        shadowOf(setUp).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picture))
    }

    /** Taps a view as laid out now, e.g. an item of the toolbar's menu. */
    private fun tap(setUp: InfoRegisterActivity, id: Int) {
        // Runs pending main-thread work, such as laying out the toolbar's menu, so the view with
        // this id exists before it is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        setUp.findViewById<View>(id).performClick()
    }

    private fun chooseBirthday(setUp: InfoRegisterActivity, date: LocalDate) {
        tap(setUp, R.id.birthday_et)
        // Lets the date dialog appear before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months are zero-based, so 5 March 1980 becomes updateDate(1980, 2, 5).
            updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs the work posted by the OK button, which fills the field or shows a toast.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun savingUploadsThePhotoAndSetsTheBirthdayThenOpensMain() {
        // recreate() destroys the screen and builds a new one from its saved state. The rest of
        // the test uses the new instance.
        val setUp = openSetUp().recreate().get() // the screen was rotated: its pages are restored
        pick(setUp, "me.png")
        assertEquals(View.VISIBLE, setUp.findViewById<View>(R.id.photo).visibility)
        tap(setUp, R.id.next)
        chooseBirthday(setUp, LocalDate.of(1980, 3, 5))
        // The field shows month and day without zero padding (1980-3-5), while the server stores
        // 1980/03/05.
        assertEquals("1980-3-5", setUp.findViewById<EditText>(R.id.birthday_et).text.toString())
        tap(setUp, R.id.save)

        // opened returns the intent that started MainActivity, and this screen sets its "PUSH"
        // flag to true.
        assertTrue(opened(setUp, MainActivity::class.java).getBooleanExtra("PUSH", false))
        // single() fails unless exactly one upload was stored. Its key is the id that the photo
        // fields must hold.
        val (id, upload) = server.state.uploads.entries.single()
        assertEquals("PHOTO_MAN me.png", "${upload.type} ${upload.fileName}")
        // The uploaded picture becomes both the profile photo and the only entry in photos.
        assertEquals(Triple(id, listOf(id), "1980/03/05"), Triple(man.profilePhoto, man.photos, man.birthday))
    }

    @Test
    fun theSetUpTakesOnlyPicturesAndAdultAgesAndCanBeSkipped() {
        val setUp = openSetUp().get()
        // The bytes are PNG, so the refusal comes from the ".gif" name.
        pick(setUp, "me.gif")
        assertEquals("This file format is not supported.\nOnly PNG and JPG formats are allowed", toastText())
        // A refused picture leaves the preview hidden.
        assertEquals(View.GONE, setUp.findViewById<View>(R.id.photo).visibility)
        tap(setUp, R.id.next)

        // 17 and 101 years ago fall on each side of the allowed 18 to 100 range, and each date
        // gets the same toast.
        listOf(LocalDate.now().minusYears(17), LocalDate.now().minusYears(101)).forEach {
            chooseBirthday(setUp, it)
            assertEquals("The date cannot be less than 18 and more than 100 years!", toastText())
        }
        // Both refused dates left the field empty, so Save asks for a birthday.
        tap(setUp, R.id.save)
        assertEquals("Choose your birthday", toastText())

        // the refused picture is not uploaded: Save goes on with the birthday alone
        chooseBirthday(setUp, LocalDate.of(1980, 3, 5))
        // With no tokens on the server, the signed-in session no longer matches any token.
        server.state.tokens.clear() // a save the server refuses ends the loading and says why
        tap(setUp, R.id.save)
        waitUntil("the session alert") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.prompt_description)?.text == app.getString(R.string.session_hsa_expired) }
        // The loading dialog must be gone before the next Save, or that tap would happen while the
        // refused save is still showing.
        waitUntil("the loading to end") { !loading(setUp) }
        // Issues a new token so the same Save can succeed.
        signIn(man.email, man.password)
        tap(setUp, R.id.save)
        opened(setUp, MainActivity::class.java)
        // Zero uploads confirms the gif was dropped rather than kept for later.
        assertEquals(0 to "1980/03/05", server.state.uploads.size to man.birthday)

        // Skip also opens the main screen and sends no picture.
        tap(setUp, R.id.skip_et)
        opened(setUp, MainActivity::class.java)
        assertEquals(0, server.state.uploads.size)
    }
}
