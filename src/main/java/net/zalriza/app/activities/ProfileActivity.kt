/*
 * Shows one stored female profile by the id passed in the launching intent: its text fields, a
 * photo pager with dot indicators, online and favorite state, and buttons for live chat, messages,
 * blocking and reporting. onCreate binds the views, loads the profile through DataManager, builds
 * the pager adapter and then fills everything through updateActivity, which also runs from a Realm
 * change listener on that profile. Favorite and block toggles call ServerAPI first and write the
 * stored profile only in the success callback. On leaving, RESULT_OK is set when the favorite
 * state differs from the one the caller passed in.
 */
package net.zalriza.app.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.tabs.TabLayout

import io.realm.ObjectChangeSet

import java.io.File
import java.io.Serializable

import net.zalriza.app.R
import net.zalriza.app.adapters.ImageParams
import net.zalriza.app.adapters.PhotoPageAdapter
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.consts.Tags
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.network.UploadCallback
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.extensions.shortDescription
import net.zalriza.app.extensions.setPresent
import net.zalriza.app.fragments.ReportDialog
import net.zalriza.app.models.PhotoType
import net.zalriza.app.models.RealmBriefUser
import net.zalriza.app.models.RealmFemaleProfile
import net.zalriza.app.models.UploadType
import net.zalriza.app.utils.FilePath
import net.zalriza.app.views.ViewPagerFixed

class ProfileActivity : AppCompatActivity(), PhotoPageAdapter.Delegate {
    private var reportTV : TextView? = null
    private var femaleProfile: RealmFemaleProfile? = null
    /**
     * Baseline and current favorite state; the exit paths compare it with the intent's FAVORITE
     * extra to decide whether to report RESULT_OK.
     */
    private var isFavorite: Boolean? = null
    private var backButton: ImageView? = null
    private var favoriteIcon: ImageView? = null
    private var startChatButton: Button? = null
    private var dotTab: TabLayout? = null
    private var imagePager: ViewPagerFixed? = null
    private var adapter: PhotoPageAdapter? = null
    /**
     * Gate for the change listener: 0 lets the next change refresh the screen, 1 blocks further
     * refreshes until setFavorite succeeds and sets it back to 0.
     */
    private var updatesFlag :Int = 0
    private var blockTV: TextView? = null
    /**
     * Id from the intent, 0 when the extra is absent; blocking, unblocking and the favorite reload
     * all use this value.
     */
    private var profileId : Int = 0
    /**
     * Request code for InboxActivity, matched in onActivityResult.
     */
    private val REQUEST_SEND_LETTER = 3
    private var isOnlineIcon : ImageView? = null

    private var titleName: TextView? = null
    private var titleDesc: TextView? = null
    private var birthTV: TextView? = null
    private var weightTV: TextView? = null
    private var heightTV: TextView? = null
    private var hairTV: TextView? = null
    private var eyeTV: TextView? = null
    private var occupationTV: TextView? = null
    private var educationTV: TextView? = null
    private var maritialTV: TextView? = null
    private var smokingTV: TextView? = null
    private var childrenTV: TextView? = null
    private var drinkingTV: TextView? = null
    private var englishTV: TextView? = null
    private var residenceTV: TextView? = null
    private var languagesTV: TextView? = null
    private var interestsTV: TextView? = null
    private var characterTV: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        profileId = intent.getIntExtra(IntentVar.ID, 0)
        dotTab = findViewById(R.id.profile_tab_dots)
        imagePager = findViewById(R.id.profile_photo_pager)
        // The dot tabs follow the pager's pages, so the adapter set later in initPagerAdapter
        // drives the dots.
        dotTab?.setupWithViewPager(imagePager)

        initViews()

        backButton = findViewById(R.id.back_button)
        backButton?.setOnClickListener {
            val isFav = intent.getBooleanExtra(IntentVar.FAVORITE, false)
            // Listeners are removed before finishing so no refresh reaches the closing screen.
            femaleProfile?.removeAllChangeListeners()
            if(isFav != isFavorite) {
                setResult(RESULT_OK)
                finish()
            } else {
                finish()
            }
        }

        // Must be loaded before initPagerAdapter and updateActivity below, since both read
        // femaleProfile.
        femaleProfile = DataManager.getInstance(this).getProfile(profileId)
        favoriteIcon = findViewById(R.id.favorite)
        favoriteIcon?.setOnClickListener { setFavorite() }

        startChatButton = findViewById(R.id.profile_button_livechat)
        startChatButton?.setOnClickListener {
            startChat()
        }

        val startInboxButton = findViewById<Button>(R.id.profile_button_message)
        startInboxButton?.setOnClickListener {
            startInbox()
        }

        blockTV = findViewById(R.id.profile_button_block)

        blockTV?.setOnClickListener {
            // The stored blocked flag picks the action, and setupBlockText shows a label from the
            // same flag, so the label and the action stay matched.
            if (femaleProfile?.isBlocked == true) {
                unblockUser()
            } else {
                blockUser()
            }
        }
        reportTV = findViewById(R.id.profile_button_report_user)
        reportTV?.setOnClickListener {
            openReportDialog()
        }
        // The adapter has to exist before updateActivity, because updateViews pushes photo URLs
        // into it.
        initPagerAdapter()
        updateActivity(femaleProfile)

        // Only the first change is applied until a favorite update resets the flag
        femaleProfile?.addChangeListener{ profile: RealmFemaleProfile, changeSet: ObjectChangeSet? ->
            if ( updatesFlag  == 0 ) {
                updateActivity(profile)
                updatesFlag = 1
            }
        }

        // Set after updateActivity, so it replaces the stored favorite value written by
        // setFavoriteIcon with the caller's value. Example: the extra is false and the user stars
        // the profile; the listener later sets true, and the mismatch makes back return RESULT_OK.
        isFavorite = intent.getBooleanExtra(IntentVar.FAVORITE, false);
    }

    private fun openReportDialog() {
        if (femaleProfile == null) return

        // The report text and the id both come from the loaded profile; with no profile the dialog
        // is not shown.
        ReportDialog(("User ID: ${femaleProfile!!.id}"), femaleProfile!!.id
        ).show(supportFragmentManager, Tags.REPORT_DIALOG)
    }

    private fun updateActivity(profile: RealmFemaleProfile?) {
        // A null profile still runs the updates, showing offline, not favorite and no live chat
        // button; a profile that is no longer valid is skipped.
        if (profile == null || profile.isValid) {
            setOnlineIcon(profile?.isOnline ?: false)
            setFavoriteIcon(profile?.isFavorite ?: false)
            setLiveChatButton(profile?.isOnline ?: false)
            // updateViews reads the femaleProfile field, not this parameter.
            updateViews()
        }
    }

    private fun initViews() {
        titleName = findViewById(R.id.profile_title_name)

        titleDesc = findViewById(R.id.profile_title_shortinfo)
        isOnlineIcon = findViewById(R.id.profile_isonline)
        birthTV = findViewById(R.id.profile_birth)
        weightTV = findViewById(R.id.profile_weight)
        heightTV = findViewById(R.id.profile_height)
        hairTV = findViewById(R.id.profile_hair)
        eyeTV = findViewById(R.id.profile_eye)
        occupationTV = findViewById(R.id.profile_occupation)
        educationTV = findViewById(R.id.profile_education)
        maritialTV = findViewById(R.id.profile_maritial)
        smokingTV = findViewById(R.id.profile_smoking)
        childrenTV = findViewById(R.id.profile_children)
        drinkingTV = findViewById(R.id.profile_drinking)
        englishTV = findViewById(R.id.profile_english)
        residenceTV = findViewById(R.id.profile_residence)
        languagesTV = findViewById(R.id.profile_languages)
        interestsTV = findViewById(R.id.profile_interests)
        characterTV = findViewById(R.id.profile_character)

    }

    fun setOnlineIcon(isOnline: Boolean) {
        // Picks the online or offline drawable for the status icon.
        val id: Int = if (isOnline) {
            R.drawable.ic_online_profile
        } else {
            R.drawable.ic_offline
        }
        isOnlineIcon?.setImageResource(id)
    }

    fun setLiveChatButton(isOnline: Boolean) {
        val liveChatButton = findViewById<Button>(R.id.profile_button_livechat)
        // The chat button and the border beside it get the same flag, so they are shown or hidden
        // together.
        liveChatButton.setPresent(isOnline)

        val border = findViewById<View>(R.id.vertical_border)
        border.setPresent(isOnline)
    }
    fun setFavoriteIcon(isFav: Boolean) {
        val id : Int = if (isFav) {
            R.drawable.ic_favorite_star
        } else {
            R.drawable.ic_star
        }

        favoriteIcon?.setImageResource(id)
        // Also updates the tracked state, so a listener refresh after a successful toggle changes
        // what the exit paths compare.
        isFavorite = isFav;
    }


    override fun onBackPressed() {
        // Same exit logic as the back button in onCreate: RESULT_OK only when the favorite state
        // changed while the screen was open.
        val isFav = intent.getBooleanExtra(IntentVar.FAVORITE, false)
        femaleProfile?.removeAllChangeListeners()
        if(isFav != isFavorite) {
            setResult(RESULT_OK)
            finish()
        } else {
            finish()
        }
    }

    private fun initPagerAdapter() {
        // Medium-size URLs for the pager; they are copied into an ArrayList for the adapter.
        val urls = PhotoType.womanMedium.urls(femaleProfile?.photos)
        val adapter = PhotoPageAdapter(ArrayList(urls), this, R.layout.profile_photo_item, ImageParams.fit)
        this.adapter = adapter
        // Photo taps reach handleItemClick through this delegate.
        adapter.delegate = this
        imagePager?.adapter = adapter
    }

    private fun updateViews() {
        titleName?.setText(femaleProfile?.firstName)
        titleDesc?.setText(femaleProfile?.shortDescription)

        birthTV?.setText(femaleProfile?.birthday)
        weightTV?.setText(femaleProfile?.weight)
        heightTV?.setText(femaleProfile?.height)
        eyeTV?.setText(femaleProfile?.eyeColor)
        hairTV?.setText(femaleProfile?.hairColor)

        occupationTV?.setText(femaleProfile?.occupation)
        educationTV?.setText(femaleProfile?.education)
        maritialTV?.setText(femaleProfile?.maritalStatus)
        smokingTV?.setText(femaleProfile?.smoking)
        childrenTV?.setText(femaleProfile?.children)
        drinkingTV?.setText(femaleProfile?.drinking)
        englishTV?.setText(femaleProfile?.english)
        residenceTV?.setText(femaleProfile?.city)
        languagesTV?.setText(femaleProfile?.otherLanguages)
        interestsTV?.setText(femaleProfile?.interests)
        characterTV?.setText(femaleProfile?.character)

        setupBlockText()

        // The pager gets a fresh URL list on every refresh, so changes to the stored photos show
        // up.
        adapter?.updateData(PhotoType.womanMedium.urls(femaleProfile?.photos))
    }

    private fun setupBlockText() {
        blockTV?.setText(if (femaleProfile?.isBlocked == true) "UNBLOCK" else "BLOCK")
    }


    private fun setFavorite() {
        femaleProfile?.let {
            // Toggles the current stored flag: favorite sends REMOVE, otherwise ADD.
            val action =
                    if (it.isFavorite) ServerAPI.ManageActions.Actions_REMOVE else ServerAPI.ManageActions.Actions_ADD
            ServerAPI.shared.manageFavorite(it.id, action, object : APICallback<Any?> {
                override fun onSuccess(data: Any?) {
                    // The stored flag takes the new state first, as getProfile keeps a stored favorite.
                    DataManager.getInstance().database.executeTransaction { _ -> it.isFavorite = action == ServerAPI.ManageActions.Actions_ADD }
                    DataManager.getInstance(this@ProfileActivity).getProfile(profileId)
                    // Re-opens the listener gate so the change from this toggle can refresh the
                    // screen.
                    updatesFlag = 0
                }

                override fun onFailure(code: Int, message: String?) {
                    // On failure nothing stored changes, so the icon keeps its old state.
                    Log.d("Result", "fault")
                }
            })
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A letter sent from InboxActivity is passed on as RESULT_OK to this screen's caller; the
        // screen stays open.
        if (requestCode == REQUEST_SEND_LETTER && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
        }
    }

    private fun startInbox() {
        val intent = Intent(this, InboxActivity::class.java)
        // The cast to Serializable? selects the Serializable putExtra overload, so a null id can
        // still be passed.
        intent.putExtra(IntentVar.ID, femaleProfile?.id as Serializable?)
        intent.putExtra(IntentVar.NAME, femaleProfile?.firstName)
        startActivityForResult(intent, REQUEST_SEND_LETTER)
    }

    private fun blockUser() {
        val action : ServerAPI.ManageActions = ServerAPI.ManageActions.Actions_ADD
        ServerAPI.shared.manageBlackList(profileId, action, object : APICallback<Any?> {
            override fun onSuccess(data: Any?) {
                // On a successful block, any active chat with this user is stopped first. Then
                // both the stored profile and the stored brief user are marked blocked, and the
                // label is refreshed.
                ChatManager.getInstance(this@ProfileActivity, null).stopActiveChat(profileId)
                val dm = DataManager.getInstance(this@ProfileActivity)
                dm.blockFemaleProfile(femaleProfile)
                dm.blockLocalBriefUser(profileId)
                setupBlockText()
            }

            // Failures are ignored, so the label and the stored state stay as they were.
            override fun onFailure(code: Int, message: String?) {}
        })
    }

    private fun unblockUser() {
        val action : ServerAPI.ManageActions = ServerAPI.ManageActions.Actions_REMOVE
        ServerAPI.shared.manageBlackList(profileId, action, object : APICallback<Any?> {
            override fun onSuccess(data: Any?) {
                val dm = DataManager.getInstance(this@ProfileActivity)
                dm.unblockFemaleProfile(femaleProfile)
                dm.unblockLocalBriefUser(profileId)

                // Unblocking also reports RESULT_OK to the caller; blocking does not.
                setResult(RESULT_OK)
                setupBlockText()
            }

            override fun onFailure(code: Int, message: String?) {}
        })
    }


    private fun startChat() {
        val chatIntent: Intent = Intent(this, ChatActivity::class.java)
        // Passes the stored brief user with the same id, or null when none is stored.
        chatIntent.putExtra(IntentVar.PROFILE, getBriefUser(femaleProfile))

        // RESULT_OK is set before ChatActivity opens, so the caller gets it whenever this screen
        // finishes later.
        setResult(RESULT_OK)
        startActivity(chatIntent)
    }

    private fun getBriefUser(user: RealmFemaleProfile?): RealmBriefUser? {
        // Queries Realm by id and returns the first match, or null if none is found.
        return DataManager.getInstance(this).database
                .where(RealmBriefUser::class.java)
                .equalTo("id", user?.id)
                .findFirst()
    }

    // PhotoPageAdapter Delegate
    override fun handleItemClick(index: Int) {
        // The pager position is passed on so the gallery opens at the photo that was tapped.
        startGallery(index)
    }

    private fun startGallery(index: Int) {
        val intent = Intent(this@ProfileActivity, GalleryActivity::class.java)
        // The gallery uses large-size URLs, while the pager shows medium-size ones. Both come from
        // the same photo list, so the indexes line up.
        val urls = PhotoType.womanLarge.urls(femaleProfile?.photos)
        intent.putStringArrayListExtra(IntentVar.URLS, urls as ArrayList<String?>)
        intent.putExtra(IntentVar.INDEX, index)
        startActivity(intent)
    }

    fun debugUploadImageRemveLater() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 11)
        }

        var path = "/storage/emulated/0/Pictures/images.jpeg"
        val file = File(path)
        println(file.exists())

        if (!FilePath.isFilePngOrJPG(file)) {
            NotificationsManager.showToast("This file format is not supported.\nOnly PNG and JPG formats are allowed", this)
            return
        }
        ServerAPI.shared.uploadImage(UploadType.manPhoto, file, object : UploadCallback(this) {

            override fun onSuccess(photoId: Int) {
                System.out.print(photoId)
            }
            override fun onFailure(code: Int, message: String?) {
                System.out.print("failed")
            }
        })

    }
}
