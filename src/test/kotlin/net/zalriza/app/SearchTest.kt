/*
 * Tests the search screen opened from the main screen's menu. The filters set there come back as a
 * result, and the main screen turns them into a list of found ladies. search opens the screen from
 * its request, lets the test set the filters, presses the filter button, and returns the result
 * intent. That intent is then passed to the main screen by hand, as the system would do. A
 * Criteria value in the "CRITERIA" extra carries the filters, and its map() gives the request
 * fields.
 */
package net.zalriza.app

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import io.apptik.widget.MultiSlider
import net.zalriza.app.activities.MainActivity
import net.zalriza.app.activities.SearchActivity
import net.zalriza.app.adapters.listadapters.BaseListAdapter
import net.zalriza.app.extensions.map
import net.zalriza.app.models.Criteria
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SearchTest : AppTest() {

    private fun search(main: MainActivity, fill: SearchActivity.() -> Unit): Intent {
        shadowOf(main).clickMenuItem(R.id.action_search)
        val request = shadowOf(main).nextStartedActivityForResult
        // The main screen asks for the search with request code 1.
        assertEquals(1, request.requestCode)
        val search = start<SearchActivity>(request.intent)
        search.fill()
        search.findViewById<TextView>(R.id.search_filter_button).performClick()
        // Pressing the filter button sets RESULT_OK, and its intent is what the main screen later
        // receives.
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        return shadowOf(search).resultIntent
    }

    @Test
    fun theChosenFiltersComeBackToMainAsSearchResults() {
        signIn()
        val main = start<MainActivity>(Intent(app, MainActivity::class.java))
        val result = search(main) {
            findViewById<MultiSlider>(R.id.age_rangebar).run { getThumb(0).setValue(25); getThumb(1).setValue(40) }
            findViewById<SeekBar>(R.id.english_skill_rangebar).progress = 4
            findViewById<CheckBox>(R.id.online_checkbox).isChecked = true
            findViewById<CheckBox>(R.id.livechat_checkbox).isChecked = true
            // The titles follow the controls: the two age thumbs give "25" plus a dash suffix and
            // "40", and English progress 4 gives "Fluent".
            assertEquals(listOf("25\u2014", "40", "Fluent"),
                listOf(R.id.title_age_min, R.id.title_age_max, R.id.english_skill_title).map { findViewById<TextView>(it).text.toString() })
        }
        shadowOf(main).receiveResult(Intent(main, SearchActivity::class.java), Activity.RESULT_OK, result)

        // The results are shown on pager page 4, with the toolbar title changed to match.
        assertEquals(4, main.findViewById<ViewPager>(R.id.container).currentItem)
        assertEquals("Search results", main.findViewById<Toolbar>(R.id.toolbar).title)
        val results = pageList(main, BaseListAdapter::class.java)
        waitUntil("the search results") { results.adapter!!.itemCount > 0 }
        // online, streaming, fluent and 25 to 40: Anna and Elena, not Svetlana (offline)
        assertEquals(listOf("Anna", "Elena"), rowTexts(results, R.id.tv_first_name))
    }

    @Test
    fun resetPutsEveryFilterBackAndDefaultsAreLeftOutOfTheRequest() {
        signIn()
        val main = start<MainActivity>(Intent(app, MainActivity::class.java))
        val result = search(main) {
            findViewById<EditText>(R.id.search_name_et).setText("Anna")
            findViewById<MultiSlider>(R.id.age_rangebar).getThumb(1).setValue(30)
            findViewById<SeekBar>(R.id.zodiac_rangebar).progress = 1
            findViewById<SeekBar>(R.id.english_skill_rangebar).progress = 2
            listOf(R.id.online_checkbox, R.id.livechat_checkbox, R.id.children_checkbox).forEach { findViewById<CheckBox>(it).isChecked = true }
            // Reset comes after every filter is set, so each control must return to its default.
            shadowOf(this).clickMenuItem(R.id.action_reset)
            assertEquals(listOf("", "Any", "Any", "Any"), listOf(R.id.title_age_min, R.id.title_age_max, R.id.zodiac_title, R.id.english_skill_title)
                .map { findViewById<TextView>(it).text.toString() })
        }
        val criteria = result.getParcelableExtra<Criteria>("CRITERIA")!!
        // After reset every filter is at its default, and map() leaves defaults out, so the map is
        // empty.
        assertEquals(emptyMap<String, Any>(), criteria.map())
        // Of the three flags, the two false ones are missing from the map, while the true one
        // appears as hasChildren.
        assertEquals(mapOf("nameOrId" to "38", "minAge" to 18, "maxAge" to 30, "zodiac" to "Aries", "english" to "Fluent", "hasChildren" to true),
            Criteria("38", 18, 30, "Aries", "Fluent", false, false, true).map())

        // with no filters every lady the man has not blocked is found
        server.state.men[1001]!!.blacklist += 76
        shadowOf(main).receiveResult(Intent(main, SearchActivity::class.java), Activity.RESULT_OK, result)
        val results = pageList(main, BaseListAdapter::class.java)
        // Waits for seven results, the count the server gives for all ladies except the blocked
        // one.
        waitUntil("the search results") { results.adapter!!.itemCount == 7 }
    }
}
