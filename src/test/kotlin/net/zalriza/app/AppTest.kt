package net.zalriza.app

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import io.realm.Realm
import net.zalriza.app.core.DataStorage
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.RealmDatabase
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.models.Token
import net.zalriza.app.services.ChatService
import net.zalriza.host.Host
import net.zalriza.server.StubServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The text of the app's own toast (NotificationsManager.showToast), null before any. */
fun toastText(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()

/**
 * Runs the app under Robolectric against the replacement server, as a fresh process would: the
 * app's own singletons start empty, the bound ChatService is handed over as Android would, and
 * every started activity can be followed.
 */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // One server serves every test and is reset before each.
    protected val server: StubServer = StubServer.shared
    protected val app: DatingApp get() = RuntimeEnvironment.getApplication() as DatingApp
    protected lateinit var service: ChatService

    @Before
    fun startHost() {
        server.reset()
        // Rows stored by one test must not reach the next. deleteRealm throws while a Realm
        // instance is still open.
        Realm.deleteRealm(Realm.getDefaultConfiguration()!!)
        service = Host.start(app, server.baseUrl)
    }

    @After
    fun stopHost() {
        // Logs out first, then clears the open chat as ChatActivity.onPause does, so no listener
        // carries into the next test.
        service.chatManager.logout()
        NotificationsManager.currentUser = -1
        // the replies still on their way belong to this test, not to the next one
        waitForReplies()
        // a new process starts without the singletons of the last one
        listOf(ChatManager::class.java to "chatManager", RealmDatabase::class.java to "database").forEach { (owner, name) ->
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until every request sent has had its reply handled. */
    protected fun waitForReplies() {
        // Both must hold: a reply that has left OkHttp may still wait as a callback on the main
        // looper.
        val client = ServerAPI::class.java.getDeclaredField("client").apply { isAccessible = true }.get(ServerAPI.shared) as OkHttpClient
        waitUntil("the last replies") { client.dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
    }

    /** Runs the main looper until the condition holds, as replies and listeners arrive. */
    protected fun waitUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        // The condition is checked after each pass of the main looper. The short sleep lets
        // OkHttp's threads go on.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * Signs in through the app's own ServerAPI and keeps the session as the sign-in screen does,
     * so a test can start a screen of a signed-in man.
     */
    protected fun signIn(email: String = "john@example.com", password: String = "secret1") {
        var token: Token? = null
        ServerAPI.shared.login("979b70e444b86aa5", email, password, object : APICallback<Token> {
            override fun onSuccess(data: Token?) { token = data }
            // A failed sign-in ends the test with the server's code and message.
            override fun onFailure(code: Int, message: String?) = throw AssertionError("sign-in failed: $code $message")
        })
        waitUntil("sign-in") { token != null }
        // Kept the way the sign-in screen keeps it, so screens started later find a session.
        DataStorage.putToken(token!!.token)
        DataStorage.putTokenExpires(token!!.expires)
        ServerAPI.shared.initialize(token)
    }

    /** The text of one view in every row of the list, bound as the list binds its rows. */
    protected fun rowTexts(list: RecyclerView, viewId: Int): List<String> {
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map {
            // A fresh holder for each position, so rows outside the laid-out area are read as
            // well.
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(it))
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(viewId).text.toString()
        }
    }

    /** Starts the app as the launcher does: its manifest's MAIN/LAUNCHER activity. */
    protected fun launchApp(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Creates, starts and resumes the activity the intent names. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** Waits for the activity to start another one, then starts that one. */
    protected fun <T : Activity> next(from: Activity, timeoutMs: Long = 15000): T {
        var intent: Intent? = null
        waitUntil("an activity started from ${from.javaClass.simpleName}", timeoutMs) {
            // Each call takes one intent off the queue, so an intent seen here is gone for later
            // calls.
            intent = shadowOf(from).nextStartedActivity
            intent != null
        }
        return start(intent!!)
    }

    /** Waits for [from] to start an activity of class [cls] (passing over the others it started); that intent. */
    protected fun opened(from: Activity, cls: Class<out Activity>, timeoutMs: Long = 15000): Intent {
        var intent: Intent? = null
        waitUntil("${cls.simpleName} started from ${from.javaClass.simpleName}", timeoutMs) {
            // The intents passed over on the way to the match are used up and lost to later next
            // or opened calls.
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            intent != null
        }
        return intent!!
    }

    /**
     * The Facebook server is out of reach: the SDK's login screen, started by [from], answers
     * with a token of this Facebook user for the request it was given.
     */
    protected fun answerFacebookLogin(from: Activity, facebookId: String) {
        // The next activity started for a result must be the SDK's login screen, or the extras
        // below are missing.
        val login = shadowOf(from).nextStartedActivityForResult
        // These extra keys are the SDK's own names for the login request. They must match the SDK
        // in use.
        val request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("fb-token", FacebookSdk.getApplicationId(), facebookId, listOf("public_profile"), null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        // createTokenResult is not public, so it is looked up by name and argument types.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        // Delivered to onActivityResult as the SDK's login screen would deliver it.
        shadowOf(from).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
    }
}
