/*
 * Runs a two-page registration wizard: page 0 takes an optional profile photo and page 1 a
 * birthday, with swiping turned off so the menu and skip actions move between pages and switch the
 * menu items to match. The fields photo and date hold the user's choices; onImportFile and
 * onDateSet fill them, and the skip and save handlers read them. Saving follows one of three
 * paths: upload the image and then attach its id and the date to the profile, send the birthday
 * alone, or open the main screen without sending anything. Every path that finishes starts
 * MainActivity with the push-notifications extra set to true.
 */
package net.zalriza.app.activities

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import java.util.Date
import net.zalriza.app.R
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.base.UploadAcitivity
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.network.UploadCallback
import net.zalriza.app.fragments.BirthdayFragment
import net.zalriza.app.fragments.ProfilePhotoFragment
import net.zalriza.app.models.UploadType
import net.zalriza.app.views.EnhancedViewPager
import net.zalriza.app.views.SwipeDirection

class InfoRegisterActivity : UploadAcitivity(), DatePickerDialog.OnDateSetListener {

    /**
     * Set by onCreateOptionsMenu; every visibility toggle uses safe calls, so toggles made before
     * the menu exists do nothing.
     */
    var menu: Menu? = null

    /**
     * This fragment is built once per activity and handed out by the adapter, so its callbacks act
     * on this activity's state; a page the pager restored replaces it (see instantiateItem).
     */
    var photoFragment: ProfilePhotoFragment = ProfilePhotoFragment.newInstance(
        { showPhotoDialog() },
        { removePhoto() }
    )

    /**
     * Page 1 of the pager; onDateSet writes accepted dates into it, and instantiateItem replaces
     * it with a page the pager restored.
     */
    var birthdayFragment: BirthdayFragment = BirthdayFragment()

    /**
     * Uri to upload, set only when the photo page accepts an import and cleared by remove or by
     * skipping page 0; while it is null, saving sends the birthday alone.
     */
    var photo: Uri? = null

    /**
     * Birthday as year-month-day with a 1-based month; it stays empty until onDateSet accepts a
     * date.
     */
    var date: String = ""

    var photoId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_register)
        setSupportActionBar(findViewById<Toolbar>(R.id.register_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val viewPager = findViewById<EnhancedViewPager>(R.id.viewpager)
        // The tabs only mirror the pager; page changes are made in code.
        findViewById<TabLayout>(R.id.tabs).setClickable(false)
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
        viewPager.adapter = PageAdapter(supportFragmentManager)
        // With swiping off, the next, back and skip actions are the only ways to change page.
        viewPager.setAllowedSwipeDirection(SwipeDirection.none)
        findViewById<TextView>(R.id.skip_et).setOnClickListener { onSkipPressed() }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs each time the menu is prepared and hides the second item, so save starts hidden on
        // the photo page.
        menu?.getItem(1)?.isVisible = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onMenuBackPressed()
            R.id.next -> onNextPressed()
            R.id.save -> onSavePressed()
        }

        // Returns true for every item, so unmatched items are also reported as handled and never
        // reach the superclass.
        return true
    }

    fun onMenuBackPressed() {
        // Back on the photo page, next shows again and save hides, as before next was pressed.
        menu?.getItem(0)?.isVisible = true
        menu?.getItem(1)?.isVisible = false
        findViewById<EnhancedViewPager>(R.id.viewpager).setCurrentItem(0, true)
    }

    private fun onSkipPressed() {
        val photoPage = findViewById<EnhancedViewPager>(R.id.viewpager).currentItem
        // Holds the index of the current page, not only the photo page: on page 0 skip drops any
        // photo and acts like next, and on page 1 it skips the birthday.
        when (photoPage) {
            0 -> {
                photo = null
                menu?.getItem(0)?.isVisible = false
                menu?.getItem(1)?.isVisible = true
                findViewById<EnhancedViewPager>(R.id.viewpager).setCurrentItem(1)
            }
            1 -> {
                when {
                    // With a photo, skipping the birthday still uploads it and sends an empty date
                    // string with the photo id.
                    photo != null -> saveProfileInfo(photo, "")
                    photo == null -> startMainActivity()
                }
            }
        }
    }

    private fun removePhoto() {
        // Clears only the upload uri; the preview is left to the photo page's own remove handling.
        photo = null
    }

    private fun onNextPressed() {
        menu?.getItem(0)?.isVisible = false
        menu?.getItem(1)?.isVisible = true
        findViewById<EnhancedViewPager>(R.id.viewpager).setCurrentItem(1)
    }

    private fun onSavePressed() {
        // A date with a photo uploads first and then saves both, a date alone saves the birthday,
        // and with no date a chosen photo alone is not saved.
        if (date != "" && photo != null && photo != null) {
            saveProfileInfo(photo, date)
        } else if (date != "" && photo == null) {
            setProfileInfoWithBirthday(date)
        } else {
            NotificationsManager.showToast("Choose your birthday", this)
        }
    }

    private fun saveProfileInfo(photo: Uri?, date: String) {
        if (photo == null) return
        // A uri that cannot become a file returns before showLoading, so no loading indicator is
        // left showing.
        val file = createFileFromUri(photo) ?: return
        showLoading()
        // The loading indicator stays up through the upload and the profile request that follows
        // it, and only the callback that ends the chain hides it.
        ServerAPI.shared.uploadImage(UploadType.manPhoto, file, object : UploadCallback(this) {
            override fun onFailure(code: Int, message: String?) {
                hideLoading()
                NotificationsManager.showErrorNotification(code, message, this@InfoRegisterActivity)
            }

            override fun onSuccess(id: Int) {
                // The server id of the uploaded image ties it to the profile; hideLoading waits
                // until that second request returns.
                setProfileInfoWithPhoto(id, date)
            }
        })
    }

    private fun setProfileInfoWithPhoto(id: Int, date: String) {
        ServerAPI.shared.addPhotoAndBirthdayToProfile(id, date, object : APICallback<Any> {
            override fun onFailure(code: Int, message: String?) {
                hideLoading()
                NotificationsManager.showErrorNotification(code, message, this@InfoRegisterActivity)
            }

            override fun onSuccess(data: Any?) {
                hideLoading()
                startMainActivity()
            }
        })
    }

    private fun setProfileInfoWithBirthday(date: String) {
        showLoading()
        ServerAPI.shared.addBirthdayToProfile(date, object : APICallback<Any> {
            override fun onFailure(code: Int, message: String?) {
                hideLoading()
                NotificationsManager.showErrorNotification(code, message, this@InfoRegisterActivity)
            }

            override fun onSuccess(data: Any?) {
                hideLoading()
                startMainActivity()
            }
        })
    }

    private fun startMainActivity() {
        val mainActivity = Intent(this, MainActivity::class.java).apply { putExtra(IntentVar.PUSH_NOTIFICATIONS, true) }
        startActivity(mainActivity)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_info, menu)
        this.menu = menu
        return true
    }

    /**
     * Inner, so it can read and replace the activity's fragment fields.
     */
    inner class PageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> photoFragment
                1 -> birthdayFragment
                else -> photoFragment
            }
        }

        override fun getCount() = 2

        /**
         * After a rotation the pager hands back the pages it restored, so the fields follow them
         * and the photo page gets its callbacks again.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            // The identity check skips the fragment built by this activity, which already has its
            // callbacks; only a restored photo page is rewired and adopted.
            if (fragment is ProfilePhotoFragment && fragment !== photoFragment) {
                fragment.setAvatarClick { showPhotoDialog() }
                fragment.setRemovePhotoClick { removePhoto() }
                photoFragment = fragment
            } else if (fragment is BirthdayFragment) {
                birthdayFragment = fragment
            }
            return fragment
        }
    }

    /**
     * An imported image that the photo page accepts updates both the preview and the uri used for
     * upload.
     */
    override fun onImportFile(uri: Uri) {
        // If the photo page rejects the uri, photo keeps its previous value, so what is uploaded
        // matches what the page shows.
        if (photoFragment.setPhoto(uri)) photo = uri
    }

    // the chosen date must lie between 100 and 18 years before today
    private fun isValidDate(year: Int, monthOfYear: Int, dayOfMonth: Int): Boolean {
        // Builds both bounds from today's year, month and day at midnight UTC. If today is June 10
        // of year Y, a birthday counts as valid only if it falls after June 10 of Y-100 and before
        // June 10 of Y-18; both bounds are exclusive, so someone turning 18 today is refused.
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH)
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        val minDateInMillis: Long = Date.UTC(currentYear - 18, currentMonth, currentDay, 0, 0, 0)
        val maxDateInMillis: Long = Date.UTC(currentYear - 100, currentMonth, currentDay, 0, 0, 0)
        // DatePicker and Calendar.MONTH both count months from 0, so all three values use the same
        // month scale.
        val chosenDateInMillis: Long = Date.UTC(year, monthOfYear, dayOfMonth, 0, 0, 0)
        return chosenDateInMillis < minDateInMillis && chosenDateInMillis > maxDateInMillis
    }

    override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
        // A refused date leaves the earlier accepted date and the page as they were.
        if (!isValidDate(year, month, day)) {
            NotificationsManager.showToast("The date cannot be less than 18 and more than 100 years!", this)
            return
        } else {
            // For example, year 1990, month index 2 and day 5 become "1990-3-5", with no zero
            // padding.
            date = "$year-${month + 1}-$day"

            birthdayFragment.setDate(date)
        }

    }
}
