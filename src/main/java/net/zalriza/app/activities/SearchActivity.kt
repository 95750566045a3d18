/*
 * Collects search filters (name, age range, zodiac, English level and three checkboxes) and
 * returns them to the calling activity as a Criteria extra with RESULT_OK. onCreate binds every
 * view, sets up the toolbar and the 18 to 100 age slider, and attaches listeners that copy slider
 * positions into their title labels. The search button calls searchProfiles, which reads the same
 * controls, logs a "search" analytics event and finishes. The reset menu item restores the
 * defaults that the age listener shows as "Any". All lateinit views are bound in onCreate, so the
 * handlers depend on it having run first.
 */
package net.zalriza.app.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics
import io.apptik.widget.MultiSlider
import net.zalriza.app.R
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.models.Criteria

class SearchActivity : AppCompatActivity() {


    lateinit var nameET: EditText
    lateinit var zodiakTitle : TextView
    lateinit var ageMinTitle : TextView
    lateinit var ageMaxTitle : TextView
    lateinit var englishSkillTitle : TextView
    lateinit var childrenCheckBox: CheckBox
    lateinit var onlineCheckBox: CheckBox
    lateinit var videochatCheckBox: CheckBox
    lateinit var ageSeekBar : MultiSlider
    lateinit var zodiakSeekBar : SeekBar
    lateinit var englishSeekBar : SeekBar
    lateinit var searchButton: Button

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_search))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        nameET = findViewById(R.id.search_name_et)
        zodiakTitle = findViewById(R.id.zodiac_title)
        ageMinTitle = findViewById(R.id.title_age_min)
        ageMaxTitle = findViewById(R.id.title_age_max)
        englishSkillTitle = findViewById(R.id.english_skill_title)
        ageSeekBar = findViewById(R.id.age_rangebar)
        zodiakSeekBar = findViewById(R.id.zodiac_rangebar)
        englishSeekBar = findViewById(R.id.english_skill_rangebar)
        onlineCheckBox = findViewById(R.id.online_checkbox)
        videochatCheckBox = findViewById(R.id.livechat_checkbox)
        childrenCheckBox = findViewById(R.id.children_checkbox)
        searchButton = findViewById(R.id.search_filter_button)
        // The listener only runs after onCreate returns, by which point every field it reads has
        // been bound.
        searchButton.setOnClickListener { searchProfiles() }
        //Kostil for android M-
        ageSeekBar.setMax(100)
        ageSeekBar.setMin(18)
        // On API 23 and below, the slider gets a white background and the customRange image is
        // made visible.
        if (Build.VERSION.SDK_INT <= 23) {
            ageSeekBar.setBackgroundColor(resources.getColor(R.color.white))
            findViewById<ImageView>(R.id.customRange).visibility = View.VISIBLE
        }

        zodiakSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The progress value is used directly as an index into the zodiaks array, so the
                // bar's maximum must stay below the array's size. Progress 0 shows the first
                // entry.
                zodiakTitle.text = resources.getStringArray(R.array.zodiaks)[progress]
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        englishSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The index rule is the same as for zodiac: progress picks an entry of
                // english_level, so the bar's range must match the array's length.
                englishSkillTitle.text = resources.getStringArray(R.array.english_level)[progress]
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        ageSeekBar.setOnThumbValueChangeListener(object : MultiSlider.OnThumbValueChangeListener {
            override fun onValueChanged(multiSlider: MultiSlider, thumb: MultiSlider.Thumb, thumbIndex: Int, value: Int) {
                // Both thumbs are read whichever one moved, so both labels always show the full
                // current range.
                val minValue = ageSeekBar.getThumb(0).getValue()
                val maxValue = ageSeekBar.getThumb(1).getValue()
                // For example, thumbs at 25 and 40 give "25—" and "40". Thumbs at 18 and 100 clear
                // the minimum label and show "Any".
                if (minValue == 18 && maxValue == 100) {
                    ageMinTitle.text = ""
                    ageMaxTitle.text = "Any"
                } else {
                    ageMinTitle.text = "$minValue\u2014"
                    ageMaxTitle.text = "$maxValue"
                }
            }
        })
    }

    fun searchProfiles() {
        val name = nameET.text.toString()
        val minAge = ageSeekBar.getThumb(0).getValue()
        val maxAge = ageSeekBar.getThumb(1).getValue()
        // The value sent is the array text at the current progress, the same text the title label
        // shows.
        val zodiak = resources.getStringArray(R.array.zodiaks)[zodiakSeekBar.progress]
        val englishSkill = resources.getStringArray(R.array.english_level)[englishSeekBar.progress]
        val online = onlineCheckBox.isChecked()
        val videochat = videochatCheckBox.isChecked
        val children = childrenCheckBox.isChecked
        val searchCriteria = Criteria(name,minAge,maxAge,zodiak,englishSkill,online,videochat,children,null)
        firebaseAnalytics.logEvent("search", null)
        val result = Intent()
        // putExtra only accepts Criteria as a Parcelable or Serializable, so Criteria must remain
        // one for this call to compile.
        result.putExtra(IntentVar.CRITERIA, searchCriteria)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // The Up button finishes without calling setResult, so the caller receives
            // RESULT_CANCELED and no criteria.
            android.R.id.home -> {
                finish()
                return true
            }

            R.id.action_reset -> {
                resetAction()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

   /**
    * Only the controls are reset. The activity stays open, and the user must still press search to
    * return these defaults.
    */
   fun resetAction(){
       nameET.text.clear()
       onlineCheckBox.isChecked = false
       childrenCheckBox.isChecked = false
       videochatCheckBox.isChecked = false
       ageSeekBar.getThumb(0).setValue(18)
       ageSeekBar.getThumb(1).setValue(100)
       zodiakSeekBar.progress =0
       englishSeekBar.progress =0
    }
}
