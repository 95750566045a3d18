/*
 * Hosts sign-in, registration and password reset as three swipeable pages, and runs each one
 * against the server. The page fragments report their button clicks through the listener
 * interfaces this activity implements. Each handler calls ServerAPI.shared with the device's
 * ANDROID_ID. When a token comes back, the handler saves it through DataStorage, initializes
 * ServerAPI with it and opens the next screen. Facebook login goes through LoginManager, and its
 * result reaches the registered callback only because onActivityResult hands Facebook request
 * codes to callbackManager.
 */
package net.zalriza.app.activities

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics

import net.zalriza.app.R
import net.zalriza.app.adapters.AuthPageAdapter
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.DataStorage
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.PermissionsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.extensions.setVisible
import net.zalriza.app.fragments.LoginFragment
import net.zalriza.app.fragments.RegisterFragment
import net.zalriza.app.fragments.ResetFragment
import net.zalriza.app.models.ResponseCode
import net.zalriza.app.models.Token
import net.zalriza.app.views.EnhancedViewPager
import net.zalriza.app.views.SwipeDirection

class AuthActivity : AppCompatActivity(), LoginFragment.LoginFragmentListener, RegisterFragment.RegisterFragmentListener, ResetFragment.ResetFragmentListener {
    /**
     * The same instance is registered with LoginManager in initFacebookLogin and fed activity
     * results in onActivityResult, so both must see this one object.
     */
    lateinit var callbackManager: CallbackManager

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private lateinit var permissionsManager: PermissionsManager

    lateinit var pageAdapter: AuthPageAdapter

    /**
     * Read once in onCreate and sent as the device id with every email login, Facebook login and
     * register call.
     */
    private lateinit var androidId: String

    /// declare UI components programatically
    lateinit var viewPager: EnhancedViewPager
    lateinit var tabLayout: TabLayout
    lateinit var progressBar: ProgressBar
    lateinit var facebookLoginButton: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        permissionsManager = PermissionsManager(this)
        NotificationsManager.initNotificationsManager()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Get Android id.
        androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Must exist before initFacebookLogin, at the end of onCreate, registers the Facebook
        // callback against it.
        callbackManager = CallbackManager.Factory.create()
        //binding UI components
        facebookLoginButton= findViewById(R.id.facebook_button)
        progressBar = findViewById(R.id.auth_progressbar)
        viewPager = findViewById(R.id.auth_container)
        tabLayout = findViewById(R.id.auth_tab)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        // Three pages: 0 login, 1 register, 2 reset. The indexes used by onPageSelected,
        // onForgotPasswordClick and onBackPressed all depend on this order.
        pageAdapter = AuthPageAdapter(this.supportFragmentManager, 3)
        viewPager.adapter = pageAdapter
        // Keeps each page's allowed swipe direction and the selected tab in step with the visible
        // page.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {}

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        viewPager.setAllowedSwipeDirection(SwipeDirection.right)
                    }
                    1 -> viewPager.setAllowedSwipeDirection(SwipeDirection.left)
                    // The reset page allows no swipe, so the user leaves it only through a tab,
                    // back, or a successful reset.
                    2 -> viewPager.setAllowedSwipeDirection(SwipeDirection.none)
                }
                // Mirrors page changes into the tab strip, while onTabSelected below mirrors tab
                // changes into the pager.
                tabLayout.getTabAt(position)?.select()
            }
        })

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Reselecting a tab still moves the pager to that tab's page.
                viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
            }

        })
        initFacebookLogin()
    }

    /**
     * From register or reset, back returns to login; from login, the task moves to the background
     * instead of finishing this activity.
     */
    override fun onBackPressed() {
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
        } else {
            moveTaskToBack(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass the activity result to the Facebook SDK.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onForgotPasswordClick() {
        viewPager.currentItem = 2
    }

    /**
     * Persists the token and its expiry, and is called before ServerAPI.initialize in every
     * success path.
     */
    private fun saveToken(data: Token) {
        DataStorage.putToken(data.token)
        DataStorage.putTokenExpires(data.expires)
    }

    /**
     * Tells InfoRegisterActivity which flow led there through the IntentVar.REGISTER extra:
     * REGISTER_FACEBOOK when fromFacebook is true, otherwise REGISTER_API.
     */
    private fun startRegisterInfoActivity(fromFacebook: Boolean) {
        val intent = Intent(this, InfoRegisterActivity::class.java)
        if (fromFacebook) {
            intent.putExtra(IntentVar.REGISTER, IntentVar.REGISTER_FACEBOOK)
        } else {
            intent.putExtra(IntentVar.REGISTER, IntentVar.REGISTER_API)
        }
        this.startActivity(intent)
    }
    /**
     * A non-null token opens MainActivity, and a null token shows an "Error" toast instead; this
     * activity stays on the back stack in both cases.
     */
    private fun startMainActivity(token: Token?) {
        Log.d("Result", "$token")
        if (token != null) {
            val intent = Intent(this, MainActivity::class.java)
            this.startActivity(intent)
        } else {
            NotificationsManager.showToast(
                ResponseCode.customError.code,
                "Error",
                this
            )
        }
    }

    fun initFacebookLogin() {
        // Only the public_profile read permission is requested.
        facebookLoginButton.setOnClickListener {
            LoginManager.getInstance()
                .logInWithReadPermissions(this, listOf("public_profile"))
        }
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    // The Facebook access token and user id are exchanged for the app's own token
                    // in loginViaFacebook.
                    loginViaFacebook(result.accessToken.token, result.accessToken.userId)
                    progressBar.setVisible(true)
                }

                // Cancelling the Facebook dialog does nothing, so no message is shown.
                override fun onCancel() {
                }

                override fun onError(error: FacebookException) {
                    NotificationsManager.showToast(
                        ResponseCode.customError.code,
                        error.message,
                        this@AuthActivity
                    )
                }

            })
    }

    /**
     * Unlike email login, this path logs no analytics event, and it hides the progress bar before
     * initializing ServerAPI rather than after.
     */
    fun loginViaFacebook(facebookToken: String, facebookId: String) {
        Log.d("Result", "facebookId: ${facebookId}")
        Log.d("Result", "deviceID: ${androidId}")
        ServerAPI.shared.loginViaFacebook(facebookToken, facebookId, androidId, object : APICallback<Token> {
            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@AuthActivity)
                progressBar.setVisible(false)
            }

            override fun onSuccess(data: Token?) {
                // A null token is ignored, which leaves the progress bar as it was.
                if (data != null) {
                    saveToken(data)
                    progressBar.setVisible(false)
                    ServerAPI.shared.initialize(data)
                    startMainActivity(data)
                }
            }
        }
        )
    }

    /**
     * Shows no progress bar; on success it returns to the login page and tells the user to check
     * their inbox.
     */
    override fun onResetButtonClick(email: String) {
        ServerAPI.shared.resetPassword(email, object : APICallback<Any> {
            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@AuthActivity)
            }

            override fun onSuccess(data: Any?) {
                viewPager.currentItem = 0
                NotificationsManager.showToast("Check your email inbox", this@AuthActivity)
            }
        }
        )
    }

    override fun onLoginButtonClick(email: String, password: String) {
        // The progress bar stays shown until the server answers; on a token, this saves it,
        // initializes ServerAPI, logs a "login" analytics event and opens MainActivity.
        progressBar.visibility = View.VISIBLE
        ServerAPI.shared.login(
            androidId,
            email,
            password,
            object : APICallback<Token> {
                override fun onFailure(code: Int, message: String?) {
                    progressBar.setVisible(false)
                    NotificationsManager.showErrorNotification(code, message, this@AuthActivity)
                }

                override fun onSuccess(data: Token?) {
                    // A null token is ignored, which leaves the progress bar shown.
                    if (data != null) {
                        saveToken(data)
                        ServerAPI.shared.initialize(data)
                        progressBar.setVisible(false)
                        firebaseAnalytics.logEvent("login", null)
                        startMainActivity(data)
                    }
                }
            })
    }

    /**
     * Follows the same sequence as login, but logs "register" and continues to
     * InfoRegisterActivity with the API flag instead of opening MainActivity.
     */
    override fun onRegisterButtonClicked(email: String, password: String, firstname: String) {
        progressBar.visibility = View.VISIBLE
        ServerAPI.shared.register(
            androidId,
            email,
            firstname,
            password,
            object : APICallback<Token> {
                override fun onFailure(code: Int, message: String?) {
                    progressBar.setVisible(false)
                    NotificationsManager.showErrorNotification(code, message, this@AuthActivity)
                }

                override fun onSuccess(data: Token?) {
                    if (data != null) {
                        saveToken(data)
                        ServerAPI.shared.initialize(data)
                        progressBar.setVisible(false)
                        firebaseAnalytics.logEvent("register", null)
                        startRegisterInfoActivity(false)
                    }
                }
            })
    }
}
