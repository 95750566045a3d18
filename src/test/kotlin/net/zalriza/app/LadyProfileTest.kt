/*
 * Opens a lady's profile screen against the test server and checks that its details, photo pager,
 * favourite star, block and report buttons, and chat and letter buttons show the server's data and
 * change it. Each test signs in and waits for the name in the title before it touches the screen.
 * Server-side results are read straight from server.state for man 1001. Screens the profile starts
 * are read from its shadow's queue of started intents, and only the gallery is actually started.
 */
package net.zalriza.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import net.zalriza.app.activities.ChatActivity
import net.zalriza.app.activities.GalleryActivity
import net.zalriza.app.activities.InboxActivity
import net.zalriza.app.activities.ProfileActivity
import net.zalriza.app.core.DataManager
import net.zalriza.app.models.RealmBriefUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LadyProfileTest : AppTest() {
    /**
     * A getter, so each use reads the man's current entry from the server state.
     */
    private val john get() = server.state.men[1001]!!

    /**
     * The "favorite" extra is always passed and is false unless a test asks otherwise.
     */
    private fun open(id: Int, favorite: Boolean = false): ProfileActivity {
        val profile = start<ProfileActivity>(Intent(app, ProfileActivity::class.java).putExtra("id", id).putExtra("favorite", favorite))
        waitUntil("her profile") { profile.text(R.id.profile_title_name).isNotEmpty() }
        return profile
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The resource id that the star's drawable was made from, as Robolectric's drawable shadow
     * records it.
     */
    private fun Activity.star() = shadowOf(findViewById<ImageView>(R.id.favorite).drawable).createdFromResId

    @Test
    fun herDetailsShowAndAPhotoOpensTheGallery() {
        signIn()
        val profile = open(17)
        assertEquals("Anna", profile.text(R.id.profile_title_name))
        // Only the end is compared, so the test does not fix the number of years before it.
        assertTrue(profile.text(R.id.profile_title_shortinfo).endsWith(" years, Kyiv, Ukraine"))
        assertEquals(listOf("1995/04/12", "Blue", "Blonde", "Teacher", "Fluent", "Kyiv", "Russian, Ukrainian"),
            listOf(R.id.profile_birth, R.id.profile_eye, R.id.profile_hair, R.id.profile_occupation, R.id.profile_english,
                R.id.profile_residence, R.id.profile_languages).map { profile.text(it) })
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.profile_button_livechat).visibility)

        val pager = profile.findViewById<ViewPager>(R.id.profile_photo_pager)
        assertEquals(3, pager.adapter!!.count)
        (pager.adapter!!.instantiateItem(pager, 1) as View).performClick()
        val galleryIntent = shadowOf(profile).nextStartedActivity
        val urls = galleryIntent.getStringArrayListExtra("URLS")!!
        // One URL per photo id, in pager order, each built from the server's base URL.
        assertEquals(listOf(1701, 1702, 1703).map { "${server.baseUrl}/app/services/photo?type=PHOTO_LADY&size=normal&id=$it" }, urls)
        val gallery = start<GalleryActivity>(galleryIntent)
        // The gallery opens at index 1, matching the second photo that was tapped.
        assertEquals(1, gallery.findViewById<ViewPager>(R.id.gallery_pager).currentItem)
        assertEquals(3, gallery.findViewById<ViewPager>(R.id.gallery_pager).adapter!!.count)
    }

    @Test
    fun theStarAddsAndRemovesTheFavourite() {
        signIn()
        val profile = open(17)
        // ic_star is the plain star for a lady not yet in favourites; after the tap it becomes
        // ic_favorite_star and the server's list holds 17.
        assertEquals(R.drawable.ic_star, profile.star())
        profile.findViewById<View>(R.id.favorite).performClick()
        waitUntil("the favourite star") { profile.star() == R.drawable.ic_favorite_star }
        assertTrue(17 in john.favourites)
        waitForReplies() // the profile it reloads, before the next tap

        profile.findViewById<View>(R.id.favorite).performClick()
        waitUntil("the plain star") { profile.star() == R.drawable.ic_star }
        assertFalse(17 in john.favourites)
        profile.onBackPressed()
        // Adding and then removing a favourite leaves the result CANCELED, while blocking in the
        // next test sets RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).resultCode)
    }

    @Test
    fun blockUnblockAndReportReachTheServer() {
        signIn()
        val profile = open(31)
        val block = profile.findViewById<TextView>(R.id.profile_button_block)
        assertEquals("BLOCK", block.text)
        block.performClick()
        waitUntil("the block") { block.text == "UNBLOCK" }
        assertTrue(31 in john.blacklist)
        block.performClick()
        waitUntil("the unblock") { block.text == "BLOCK" }
        assertFalse(31 in john.blacklist)
        // The block and the unblock cancel each other out, yet the result is still RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)

        profile.findViewById<View>(R.id.profile_button_report_user).performClick()
        waitUntil("the report dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_report_text).setText("Asks for money")
        dialog.findViewById<Button>(R.id.button_submit).performClick()
        waitUntil("the report") { server.state.reports.isNotEmpty() && !dialog.isShowing }
        // The server stores the report once, with the lady's id, the type number the app sends and
        // the typed text.
        assertEquals(listOf(31, 4, "Asks for money"), server.state.reports.map { listOf(it.id, it.type, it.comment) }.single())
        assertEquals("User reported", toastText())
    }

    @Test
    fun chatAndLettersOpenWithHerProfile() {
        signIn()
        // she is on the online list the main screen loads
        val online = DataManager.getInstance().onlineProfiles
        waitUntil("the online list") { online.any { it.id == 17 } }
        val profile = open(17)

        profile.findViewById<View>(R.id.profile_button_livechat).performClick()
        val chat = shadowOf(profile).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The chat intent carries her brief user record as a parcelable under "PROFILE".
        assertEquals(17, chat.getParcelableExtra<RealmBriefUser>("PROFILE")!!.id)

        profile.findViewById<View>(R.id.profile_button_message).performClick()
        // Letters are started for a result, with her id and her first name as extras.
        val letters = shadowOf(profile).nextStartedActivityForResult
        assertEquals(InboxActivity::class.java.name, letters.intent.component!!.className)
        assertEquals(17, letters.intent.getIntExtra("id", 0))
        assertEquals("Anna", letters.intent.getStringExtra("NAME"))
        // The profile passes a RESULT_OK from the inbox on as its own result.
        shadowOf(profile).receiveResult(letters.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
    }
}
