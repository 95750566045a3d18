/*
 * Shows and edits the user's account settings. Three switches (push, email, Facebook) mirror
 * fields of the own profile fetched from DataManager, and the text rows open other screens through
 * AppManager. onCreate loads the profile, registers the Facebook login callback, fills the
 * switches and only then attaches listeners, so the initial fill saves nothing. Each switch change
 * takes a backup with startOwnProfileEditing, changes the shared profile and passes both to
 * saveOwnProfile. Facebook linking goes from the login flow through onActivityResult into the
 * CallbackManager and then to the server attach call, and only a successful attach marks the
 * profile connected.
 */
package net.zalriza.app.activities

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import net.zalriza.app.R
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.AppManager
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.DataStorage
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.models.RealmOwnMaleProfile
import net.zalriza.app.models.Token
import net.zalriza.app.services.FirebaseService

class SettingsActivity : AppCompatActivity() {
    /**
     * Built when the activity object is constructed, before onCreate runs, and used by the row
     * click handlers to launch other screens.
     */
    private val appManager = AppManager.getInstance(this)
    private var profile: RealmOwnMaleProfile? = null
    /**
     * Holds the copy returned by the latest startOwnProfileEditing call. Each edit overwrites it
     * just before changing profile and passes it to saveOwnProfile.
     */
    private var backupProfile: RealmOwnMaleProfile? = null
    /**
     * Created in setupFacebookApi and null until then, which is why onActivityResult checks it
     * before forwarding.
     */
    private var facebookManager: CallbackManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        profile = DataManager.getInstance().getOwnProfile()

        setupFacebookApi()
        // setSettings must run before setListeners, because setting isChecked on a switch that
        // already has a listener would fire that listener and save or report the value back.
        setSettings()
        setListeners()
        // Runs after setListeners. If the push switch was off, checking it here also fires its
        // listener, which saves the option again and reports the push token status.
        setNotificationsEnabledIfNeeded()

        setSupportActionBar(findViewById<Toolbar>(R.id.settingsToolbar))
        supportActionBar?.setTitle("Settings")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
    }

    /**
     * Forwards the result to the Facebook CallbackManager, so a login started in
     * connectFacebookAccount reaches the callback registered in setupFacebookApi.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (facebookManager != null) facebookManager!!.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only the toolbar's up arrow closes the screen, but every item is reported as consumed by
     * returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    // Turns push notifications on when the activity was opened with the PUSH extra
    private fun setNotificationsEnabledIfNeeded() {
        // The extra defaults to false, so an intent without it leaves the stored push setting
        // untouched.
        val pushForced = intent.getBooleanExtra(IntentVar.PUSH_NOTIFICATIONS, false)
        if (pushForced) {
            setPushNotificationOption(pushForced)
            findViewById<Switch>(R.id.pushNotificationSwitch).isChecked = true
        }
    }

    private fun setListeners() {
        findViewById<TextView>(R.id.purchaseCoinsTextView).setOnClickListener { appManager.startPurchaseCoinsActivity() }
        findViewById<TextView>(R.id.blockedTextView).setOnClickListener { showBlockedUsers() }
        findViewById<TextView>(R.id.termsTextView).setOnClickListener { appManager.startTermsActivity() }
        findViewById<TextView>(R.id.aboutTextView).setOnClickListener { appManager.startAboutActivity() }
        findViewById<TextView>(R.id.imbraTextView).setOnClickListener { appManager.startIMBRAActivity() }
        findViewById<TextView>(R.id.contactTextView).setOnClickListener { appManager.startContactUsActivity() }
        findViewById<TextView>(R.id.changePasswordTextView).setOnClickListener { appManager.startResetPasswordActivity() }
        findViewById<TextView>(R.id.deleteAccountTextView).setOnClickListener { showDeleteAccountDialog() }
        // Logout only hands RESULT_OK back to the caller and closes the screen. This is the same
        // result code that deleteAccount sends after a successful disable.
        findViewById<Button>(R.id.logoutButton).setOnClickListener { setResult(Activity.RESULT_OK); finish() }

        // Saves the choice into the profile and also reports the push id status to the server: the
        // Firebase token when the switch is on, null when it is off.
        findViewById<Switch>(R.id.pushNotificationSwitch).setOnCheckedChangeListener { _, isChecked ->
            setPushNotificationOption(isChecked)
            reportStatusForFirebaseNotifications(isChecked)
        }

        findViewById<Switch>(R.id.emailNotificationSwitch).setOnCheckedChangeListener { _, isChecked ->
            setEmailNotificationOption(isChecked)
        }

        findViewById<Switch>(R.id.connectFacebookSwitch).setOnCheckedChangeListener { _, isChecked ->
            connectFacebookAccount(isChecked)
        }
    }

    /**
     * Confirm runs deleteAccount. Back, or tapping outside since the dialog is cancelable, just
     * dismisses it with no server call.
     */
    private fun showDeleteAccountDialog(): AlertDialog {
        val dlgAlert = AlertDialog.Builder(this)
        dlgAlert.setTitle("Delete account")
        dlgAlert.setMessage("Are you sure you want to delete your account and all your data?")
        dlgAlert.setCancelable(true)

        dlgAlert.setPositiveButton("Confirm") { _, _ -> deleteAccount() }
        dlgAlert.setNegativeButton("Back") { dialog, _ -> dialog.cancel() }

        val alert = dlgAlert.create()
        alert.show()
        return alert
    }

    /**
     * The screen closes with RESULT_OK only when the server's disable call succeeds. On failure
     * the message is only logged and the user stays on this screen.
     */
    private fun deleteAccount() {
        ServerAPI.shared.disable(object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onFailure(code: Int, message: String?) {
                Log.d("Result", "Status: $message")
            }
        })
    }

    private fun getNotificationToken() {
        val firebase = FirebaseService()
        firebase.getNotificationToken()
    }

    /**
     * When enabling, asks FirebaseService for a token, then reads whatever token DataStorage holds
     * at that moment and reports it only if it is non-null and non-empty. Disabling always reports
     * the push id status with a null value.
     */
    private fun reportStatusForFirebaseNotifications(isChecked: Boolean) {
        if (isChecked) {
            getNotificationToken()
            val firebaseToken = DataStorage.firebaseToken
            if (firebaseToken?.isNotEmpty() == true) {
                DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, firebaseToken)
            }
        } else {
            DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, null)
        }
    }

    /**
     * The backup is taken before the setter runs, so saveOwnProfile receives both the pre-edit
     * copy and the edited profile. When profile is null the setter is skipped.
     */
    private fun setPushNotificationOption(isChecked: Boolean) {
        backupProfile = DataManager.getInstance().startOwnProfileEditing()
        profile?.setPushNotifications(isChecked)
        DataManager.getInstance(this).saveOwnProfile(profile, backupProfile)
    }

    private fun setEmailNotificationOption(isChecked: Boolean) {
        backupProfile = DataManager.getInstance().startOwnProfileEditing()
        profile?.setEmailNotifications(isChecked)
        DataManager.getInstance(this).saveOwnProfile(profile, backupProfile)
    }

    private fun connectFacebookAccount(connect: Boolean) {
        // The preference is written at once, before the outcome of the login or detach is known.
        DataStorage.setFacebookConnection(connect)
        if (connect) {
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile"))
        } else {
            detachFacebook()
        }
    }

    /**
     * Sends the Facebook access token and user id to the server. Only on success is the profile
     * marked connected, using the same backup-then-save steps as the switch handlers; on failure
     * the error is shown and the profile is left unchanged.
     */
    private fun attachFacebook(result: LoginResult) {
        ServerAPI.shared.attachFacebook(result.accessToken.token, result.accessToken.userId, object : APICallback<Token> {
            override fun onSuccess(data: Token?) {
                backupProfile = DataManager.getInstance().startOwnProfileEditing()
                profile?.setFacebookConnected(true)
                DataManager.getInstance(this@SettingsActivity).saveOwnProfile(profile, backupProfile)
            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@SettingsActivity)
            }
        })
    }

    /**
     * Works like attachFacebook in reverse: the profile's Facebook flag is cleared only after the
     * server confirms the detach.
     */
    private fun detachFacebook() {
        ServerAPI.shared.detachFacebook(object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
                backupProfile = DataManager.getInstance().startOwnProfileEditing()
                profile?.setFacebookConnected(false)
                DataManager.getInstance(this@SettingsActivity).saveOwnProfile(profile, backupProfile)
            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@SettingsActivity)
            }
        })
    }

    private fun showBlockedUsers() {
        AppManager.getInstance(this).startBlockedUsersActivity()
    }

    /**
     * Local preferences and all Realm data are wiped before the server logout request is sent.
     * That request's callbacks are empty, so the auth screen starts without waiting for the reply.
     */
    private fun logOut() {
        DataStorage.clearPreferences()
        DataManager.getInstance().deleteAllDataFromRealm()
        ServerAPI.shared.logout(object : APICallback<Any> {
            override fun onSuccess(data: Any?) {

            }

            override fun onFailure(code: Int, message: String?) {

            }
        })
        appManager.startAuthActivity()
        // Chat notifications are cancelled through NotificationsManager, then
        // cancelAllNotification clears every notification the app has posted.
        NotificationsManager.cancelChatNotifications()
        cancelAllNotification()
    }

    private fun cancelAllNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    /**
     * With no stored own profile, all three switches keep their layout defaults.
     */
    private fun setSettings() {
        if (profile != null) {
            findViewById<Switch>(R.id.pushNotificationSwitch).isChecked = profile!!.getPushNotifications()
            findViewById<Switch>(R.id.emailNotificationSwitch).isChecked = profile!!.getEmailNotifications()
            findViewById<Switch>(R.id.connectFacebookSwitch).isChecked = profile!!.isFacebookConnected
        }
    }

    /**
     * Must run before any login attempt. It creates the CallbackManager that onActivityResult
     * forwards to and registers the success handler that links the account through attachFacebook.
     */
    private fun setupFacebookApi() {
        facebookManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(facebookManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                attachFacebook(result)
            }

            override fun onCancel() {
            }

            override fun onError(error: FacebookException) {

            }
        })
    }
}
