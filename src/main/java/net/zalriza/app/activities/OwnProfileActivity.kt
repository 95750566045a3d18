/*
 * Shows the user's own profile, and lets the user edit it and buy coins. onCreate fetches the
 * profile through DataManager and starts in read-only mode. onResume fetches it again and
 * registers a change listener that redraws every field, and onPause removes that listener. The
 * edit button turns on editing. Save checks the first name, asks DataManager for a backup, writes
 * the field text into the profile and hands both objects to saveOwnProfile. Menu item visibility
 * follows isEditing. The coin balance is fetched from the server on every resume and stored into
 * the profile.
 */
package net.zalriza.app.activities

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.weiwangcn.betterspinner.library.BetterSpinner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import net.zalriza.app.R
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.APIListCallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.extensions.setPresent
import net.zalriza.app.models.PhotoType
import net.zalriza.app.models.RealmOwnMaleProfile
import net.zalriza.app.utils.CountriesParser
import net.zalriza.app.utils.isNameValid

class OwnProfileActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var profilePhotoView: RoundedImageView
    private lateinit var title: TextView

    private lateinit var idET: EditText
    private lateinit var firstNameET: EditText
    private lateinit var lastNameET: EditText
    private lateinit var emailET: EditText
    private lateinit var profession: EditText
    private lateinit var aboutMeET: EditText
    private lateinit var birthdayET: EditText
    private lateinit var countrySpinner: BetterSpinner

    private lateinit var saveButton : Button
    private lateinit var purchaseButton : Button
    private lateinit var editButton: RoundedImageView

    /**
     * Object returned by DataManager.getOwnProfile; it is fetched again in onResume and
     * revertProfile, so it can be a different instance than before.
     */
    private var profile: RealmOwnMaleProfile? = null
    /**
     * Set only inside saveProfile and cleared at its end, so revertProfile usually passes null.
     */
    private var profileBackup: RealmOwnMaleProfile? = null

    /**
     * Kept from onCreateOptionsMenu so updateViews and onClick can reach the coin item; it stays
     * null until the menu is created.
     */
    private var menu: Menu? = null

    /**
     * Starts as true so that the setEditable(false) call in onCreate gets past the early return
     * and really disables the fields.
     */
    var isEditing = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_own_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_profile))
        supportActionBar?.title = "Profile"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initializeReferences()
        initializeListeners()
        initOwnProfile()
        setEditable(false)
        updateViews()
    }

    private fun initOwnProfile() {
        DataManager.getInstance(this).updateOwnProfile()
        profile = DataManager.getInstance().getOwnProfile()
    }

    override fun onResume() {
        super.onResume()

        profile = DataManager.getInstance().getOwnProfile()
        // Every change to the stored profile redraws all fields, and this replaces any unsaved
        // text in the edit boxes.
        profile?.addChangeListener<RealmOwnMaleProfile> { _, _ -> updateViews() }

        updateBalance()
    }

    override fun onPause() {
        super.onPause()
        // Removes the listener while paused, so no redraws happen off screen and listeners do not
        // pile up on each resume.
        profile?.removeAllChangeListeners()
    }

    private fun updateBalance() {
        // Holds the profile reference from before the request. The callback passes it to
        // saveOwnProfile as the second argument.
        val backupProfile: RealmOwnMaleProfile? = profile
        ServerAPI.shared.getBalance(object : APICallback<Int> {
            override fun onSuccess(data: Int?) {
                if (data != null) {
                    // A non-null balance is written through the same start/save pair that
                    // saveProfile uses. invalidateOptionsMenu then rebuilds the menu, so the coin
                    // count shown is refreshed. On failure the stored balance is left as it is.
                    DataManager.getInstance().startOwnProfileEditing()
                    profile?.coins = data
                    DataManager.getInstance().saveOwnProfile(profile, backupProfile)
                    invalidateOptionsMenu()
                }
            }

            override fun onFailure(code: Int, message: String?) {

            }
        })
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Indexes 0 and 1 appear only while editing and index 2 only while viewing. updateViews
        // and onClick also treat index 2 as the coin item.
        menu?.getItem(0)?.setVisible(isEditing)
        menu?.getItem(1)?.setVisible(isEditing)
        menu?.getItem(2)?.setVisible(!isEditing)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_own_profile, menu)

        val coinMenuItem: MenuItem? = menu?.findItem(R.id.action_show_coins)
        // A custom action view does not pass taps to onOptionsItemSelected, so the activity's
        // onClick takes them instead.
        coinMenuItem?.actionView?.setOnClickListener(this)
        val tvCoinAmount: TextView? = coinMenuItem?.actionView?.findViewById(R.id.tv_coin_amount)
        tvCoinAmount?.text = profile?.coins.toString()

        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_cancel -> revertProfile()
            R.id.action_save -> saveProfile()
            R.id.action_show_coins -> purchaseCoins()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initializeReferences() {

        profilePhotoView = findViewById(R.id.profile_photo)
        title = findViewById(R.id.profile_name)

        idET = findViewById(R.id.et_id)
        emailET = findViewById(R.id.et_email)
        firstNameET = findViewById(R.id.et_first_name)
        lastNameET = findViewById(R.id.et_last_name)
        emailET = findViewById(R.id.et_email)
        profession = this.findViewById(R.id.et_prof)

        aboutMeET = findViewById(R.id.et_about_me)
        birthdayET = findViewById(R.id.et_birthday)
        // Tapping the birthday field opens the date picker instead of accepting typed text.
        birthdayET.setOnClickListener { changeDate() }
        countrySpinner = findViewById(R.id.spinner_country)

        saveButton = findViewById(R.id.save_button)
        purchaseButton = findViewById(R.id.profile_button_purchase)
        editButton = findViewById(R.id.button_edit)
    }

    private fun initializeListeners() {

        // The country list loads asynchronously. The spinner gets its adapter only when the server
        // answers, and a failure leaves the spinner without choices.
        ServerAPI.shared.getCountries(object : APIListCallback<String> {
            override fun onSuccess(data: List<String>?) {
                val countries = CountriesParser.getCountriesWithoutGaps(data)
                if (::countrySpinner.isInitialized) {
                    countrySpinner.setAdapter(ArrayAdapter(this@OwnProfileActivity, android.R.layout.simple_dropdown_item_1line, countries))
                }
            }

            override fun onFailure(code: Int, message: String?) {
            }
        })

        editButton.setOnClickListener { setEditable(true) }

        saveButton.setOnClickListener { saveProfile() }

        // Photo taps are ignored unless editing is on.
        profilePhotoView.setOnClickListener {
            if (isEditing) {
                showEditPhotoScreen()
            }
        }

        purchaseButton.setOnClickListener { purchaseCoins() }
    }

    private fun updateViews() {

        val photoId = profile?.profilePhoto

        if (photoId == null) {
            profilePhotoView.setImageResource(R.drawable.ic_man_placeholder)
        } else {
            Picasso
                    .get()
                    .load(PhotoType.manMedium.url(photoId))
                    .placeholder(R.drawable.ic_man_placeholder)
                    .into(profilePhotoView)
        }

        // With a null profile the title and fields show the text "null", because Kotlin turns null
        // into "null" when concatenating or calling toString.
        title.text = profile?.firstName + "  " + profile?.lastName

        idET.setText(profile?.id.toString())
        emailET.setText(profile?.email)
        firstNameET.setText(profile?.firstName)
        lastNameET.setText(profile?.lastName)
        birthdayET.setText(profile?.birthday)
        if (::countrySpinner.isInitialized) {
            countrySpinner.setText(profile?.country)
        }
        profession.setText(profile?.occupation)
        aboutMeET.setText(profile?.character)

        // Before onCreateOptionsMenu has run, menu is null and this step does nothing;
        // onCreateOptionsMenu then fills the count itself.
        val coinMenuItem: MenuItem? = menu?.getItem(2)
        val tvCoinAmount: TextView? = coinMenuItem?.actionView?.findViewById(R.id.tv_coin_amount)
        tvCoinAmount?.text = profile?.coins.toString()
    }

    private fun setEditable(value: Boolean) {
        // Repeating the current mode returns at once, so the views and the menu are not touched
        // again.
        if (isEditing == value)
            return
        isEditing = value

        // The id and email fields are never enabled. In edit mode they are hidden along with their
        // labels, as are the edit and purchase buttons, and the save button is shown.
        firstNameET.isEnabled = value
        lastNameET.isEnabled = value
        profession.isEnabled = value
        aboutMeET.isEnabled = value
        birthdayET.isEnabled = value
        if (::countrySpinner.isInitialized) {
            countrySpinner.isEnabled = value
        }

        editButton.setPresent(!value)

        purchaseButton.setPresent(!value)

        val tvId: TextView = findViewById(R.id.tv_id)
        tvId.setPresent(!value)
        idET.setPresent(!value)

        val tvEmail: TextView = findViewById(R.id.tv_email)
        tvEmail.setPresent(!value)
        emailET.setPresent(!value)

        saveButton.setPresent(value)

        // Makes Android call onPrepareOptionsMenu, which sets the menu items' visibility for the
        // new mode.
        invalidateOptionsMenu()
    }

    private fun saveProfile() {
        // Validation stops here, before any backup is taken, so a rejected name leaves the profile
        // untouched.
        if (!firstNameET.text.toString().isNameValid()) {
            NotificationsManager.showToast("Enter first name", this)
            return
        }
        if (::countrySpinner.isInitialized) {
            countrySpinner.clearFocus()
        }
        // Keeps the state from before this edit, which saveOwnProfile restores if the server
        // refuses it.
        profileBackup = DataManager.getInstance().startOwnProfileEditing()
        profile?.birthday = birthdayET.text.toString()
        profile?.country = countrySpinner.text.toString()
        profile?.firstName = firstNameET.text.toString()
        profile?.lastName = lastNameET.text.toString()
        profile?.character = aboutMeET.text.toString()
        profile?.occupation = this.findViewById<EditText>(R.id.et_prof).text.toString()

        // The backup is passed along with the edited profile to saveOwnProfile, then dropped, so
        // a later cancel does not undo this save.
        DataManager.getInstance(this).saveOwnProfile(profile, profileBackup)
        profileBackup = null
        // Redraws from the saved profile before leaving edit mode.
        updateViews()
        setEditable(false)
    }

    override fun onBackPressed() {
        // Back while editing only leaves edit mode. The typed text stays in the fields but is not
        // written to the profile.
        if (isEditing)
            setEditable(false)
        else
            finish()
    }

    fun revertProfile() {
        // Restores a backup still held (none once a save has handed it on). The profile is then
        // read again, so the fields show the stored values.
        DataManager.getInstance().cancelOwnProfileEditing(profileBackup)
        profile = DataManager.getInstance().getOwnProfile()
        // Logs the reloaded profile under the tag "Result".
        Log.d("Result", profile.toString())
        updateViews()

        setEditable(false)
    }

    private fun purchaseCoins() {
        val purchaseIntent = Intent(this, PurchaseCoinsActivity::class.java)
        startActivity(purchaseIntent)
    }

    private fun showEditPhotoScreen() {
        val profilePhotosIntent = Intent(this, EditPhotoActivity::class.java)
        val photoIds: List<Int>? = profile?.photos?.toList()
        // The photo ids go to the edit screen as an integer list extra under IntentVar.PHOTO_IDS.
        profilePhotosIntent.putIntegerArrayListExtra(IntentVar.PHOTO_IDS, ArrayList(photoIds))
        startActivity(profilePhotosIntent)
    }

    override fun onClick(v: View) {
        // Passes menu item 2 to onOptionsItemSelected, so a tap on the coin view acts like
        // selecting that item.
        if (menu != null) {
            onOptionsItemSelected(menu!!.getItem(2))
        }
    }

    // The birthday must lie between 100 and 18 years before today
    private fun isValidDate(year: Int, month: Int, day: Int): Boolean {
        val cal = Calendar.getInstance()
        val currentYear = cal.get(Calendar.YEAR)
        val currentMonth = cal.get(Calendar.MONTH)
        val currentDay = cal.get(Calendar.DAY_OF_MONTH)
        // All three values are milliseconds from Date.UTC, built with the same 0-based month and
        // full-year arguments, so they can be compared directly. Both bounds are exclusive: if
        // today is 10 May, a birthday of exactly 10 May eighteen years ago is rejected, and 9 May
        // of that year is accepted.
        val dateMinAge = Date.UTC(currentYear - 18, currentMonth, currentDay, 0, 0, 0)
        val dateMaxAge = Date.UTC(currentYear - 100, currentMonth, currentDay, 0, 0, 0)
        val selectedDate = Date.UTC(year, month, day, 0, 0,0)
        return selectedDate < dateMinAge && selectedDate > dateMaxAge
    }

    private fun changeDate() {
        val mCurrentDate = Calendar.getInstance()
        // An empty field opens the picker at 1 January 1980. Otherwise the picker opens at the
        // stored date, which is parsed with yyyy-MM-dd. The lenient parser also reads dates
        // without zero padding, such as 1990-3-7.
        val birthdayDate = if (birthdayET.text.toString().isEmpty()) {
            SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse("1980-1-1")
        } else {
            SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(birthdayET.text.toString())
        }
        mCurrentDate.time = birthdayDate
        val currentYear = mCurrentDate.get(Calendar.YEAR)
        val currentMonth = mCurrentDate.get(Calendar.MONTH)
        val currentDay = mCurrentDate.get(Calendar.DAY_OF_MONTH)
        val mDatePicker = DatePickerDialog(this, DatePickerDialog.OnDateSetListener {
            _, selectedYear, selectedMonth, selectedDay ->
            if (!isValidDate(selectedYear, selectedMonth, selectedDay)) {
                // A date out of range shows a message and keeps the previous birthday text.
                NotificationsManager.showToast("The date cannot be less than 18 and more than 100 years!", this)
            } else {
                // The picker counts months from 0, hence the +1. The text has no zero padding:
                // March 7, 1990 is stored as "1990-3-7".
                birthdayET.setText("$selectedYear-${selectedMonth + 1}-$selectedDay")
            }
        }, currentYear, currentMonth, currentDay)
        mDatePicker.show()
    }
}
