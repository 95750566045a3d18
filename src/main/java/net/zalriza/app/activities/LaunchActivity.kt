/*
 * Routes the app at launch based on the stored session. A missing or expired token opens the auth
 * screen. Otherwise ServerAPI is initialized with the token and the user's own profile is fetched.
 * A profile that arrives sets up notifications, syncs the push token if the profile has push
 * notifications on, and opens the cards screen. A null profile or a failed request falls back to
 * the auth screen.
 */
package net.zalriza.app.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.zalriza.app.R
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.DataStorage
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.models.RealmOwnMaleProfile
import net.zalriza.app.models.Token
import net.zalriza.app.services.FirebaseService

class LaunchActivity : AppCompatActivity() {

    /**
     * Both stored values are read once, when the activity is constructed, not when checkToken
     * runs.
     */
    val expires: Long = DataStorage.tokenExpires

    val token: String? = DataStorage.token

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        checkToken()
    }

    private fun checkToken() {
        val currentTime = System.currentTimeMillis()

        // expires is compared with currentTimeMillis, so it is in epoch milliseconds; a difference
        // of exactly 0 still counts as valid.
        if (token == null || expires - currentTime < 0) {
            startAuthActivity()
        }
        else {
            // ServerAPI is initialized with the stored token before the profile request below is
            // made.
            ServerAPI.shared.initialize(Token(token, expires))
            checkForCorrectness()
        }
    }

    private fun checkForCorrectness() {
        ServerAPI.shared.getOwnProfile(object : APICallback<RealmOwnMaleProfile> {
            override fun onSuccess(data: RealmOwnMaleProfile?) {
                if (data != null) {
                    NotificationsManager.initNotificationsManager()
                    if (data.pushNotifications) {
                        checkFirebaseToken()
                    }
                    // The cards screen is started whether or not push notifications are enabled.
                    startSweetOrHotActivity()
                }  else {
                    startAuthActivity()
                }
            }

            override fun onFailure(code: Int, message: String?) {
                startAuthActivity()
            }
        })
    }

    private fun checkFirebaseToken() {
        // request firebase token
        getFirebaseToken()

        val refreshedToken = DataStorage.refreshedFirebaseToken
        val currentToken = DataStorage.firebaseToken

        // Compares the refreshed and current tokens as they are held in DataStorage.
        updateFirebaseTokenIfNeeded(refreshedToken, currentToken)
    }

    private fun getFirebaseToken() {
        val firebaseService = FirebaseService()
        firebaseService.getNotificationToken()
    }

    private fun updateFirebaseTokenIfNeeded(refreshedToken: String?, currentToken: String?) {
        // if the refreshed token differs from the current one, report the longer token;
        // a longer refreshed token replaces the current token,
        // a longer current token replaces the refreshed token
        if (refreshedToken != currentToken && refreshedToken != null && currentToken != null) {

            // Equal lengths take this branch. For example, a refreshed token of length 12 against
            // a current token of length 10 is reported and stored as the current token; with
            // lengths 8 and 10, the current token is reported and stored as the refreshed one.
            // Identical tokens, or a null on either side, change nothing.
            if (refreshedToken.length >= currentToken.length) {
                if (refreshedToken.isNotEmpty()) {
                    DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, refreshedToken)
                    DataStorage.putFirebaseToken(refreshedToken)
                }
            } else if (refreshedToken.length < currentToken.length) {
                if (currentToken.isNotEmpty()) {
                    DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, currentToken)
                    DataStorage.putRefreshedFirebaseToken(currentToken)
                }
            }
        }
    }

    private fun startSweetOrHotActivity() {
        startActivity(Intent(this, SweetOrHotActivity::class.java))
    }

    private fun startAuthActivity() {
        val authActivity = Intent(this, AuthActivity::class.java)
        startActivity(authActivity)
    }
}
