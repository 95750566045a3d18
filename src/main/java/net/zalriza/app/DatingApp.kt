/*
 * Ties the chat service, Realm storage and two repeating timers to whichever activity is in the
 * foreground. onCreate sets up Realm and DataStorage and registers activity and memory callbacks.
 * Each resume makes sure ChatService is started and bound. It then either reconnects chat and
 * starts the stream and ping timers, or, for activities named in blockedActivities, logs chat out
 * and stops them. When the UI is hidden, chat is suspended, both timers stop and chat
 * notifications are cancelled.
 */
package net.zalriza.app

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder

import io.realm.Realm
import io.realm.RealmConfiguration

import java.util.Timer
import java.util.TimerTask

import net.zalriza.app.core.DataManager
import net.zalriza.app.core.DataStorage
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.services.ChatService

class DatingApp : Application()
{
    /**
     * Assigned on the first resume that finds the service missing; whether it is initialized tells
     * setupChatServiceConnection if an earlier binding must be released.
     */
    private lateinit var chatServiceConnection : ServiceConnection

    /**
     * Each start method builds a new Timer, because a cancelled java.util.Timer cannot schedule
     * further tasks.
     */
    private lateinit var getAllStreamsTimer        : Timer
    private lateinit var pingRequestTimer          : Timer

    /**
     * These flags guard the lateinit timers, so a timer is scheduled at most once between stops
     * and is never cancelled before it exists.
     */
    private var getAllStreamsTimerIsRunning        = false
    private var pingRequestTimerIsRunning          = false

    /**
     * Compared against activity.javaClass.simpleName, so entries must be simple class names, not
     * fully qualified ones.
     */
    private val blockedActivities = ArrayList<String>()

    /**
     * Cleared on every pause, so between a pause and the next resume it is null, which makes the
     * ping task skip its request.
     */
    var activeActivity: Activity? = null

    private set

    var chatService: ChatService? = null

    override fun onCreate()
    {
        super.onCreate()

        configureRealm()

        DataStorage.init(applicationContext)

        setupActivityListener()
        setupComponentCallbacks()

        initBlockedActivitiesList()
    }

    private fun initBlockedActivitiesList()
    {
        blockedActivities.add("AuthActivity")
        blockedActivities.add("InfoRegisterActivity")
        blockedActivities.add("LaunchActivity")
        blockedActivities.add("InfoRegisterActivity")
    }

    /**
     * Realm stores its data in the file dating.and.realm at schema version 3. When the schema
     * needs a migration, the file is deleted and recreated, and the locally stored data is lost.
     */
    private fun configureRealm()
    {
        Realm.init(this)

        val config = RealmConfiguration.Builder()
            .name("dating.and.realm")
            .deleteRealmIfMigrationNeeded()
            .schemaVersion(3)
            .build()

        Realm.setDefaultConfiguration(config)
    }

    private fun setupChatServiceConnection()
    {
        // The binding made on an earlier resume is released before a new one is made.
        if (::chatServiceConnection.isInitialized) unbindService(chatServiceConnection)
        chatServiceConnection = object: ServiceConnection
        {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?)
            {
                // This cast expects ChatService to return a ChatBinder from onBind; any other
                // binder throws ClassCastException.
                val binder = service as ChatService.ChatBinder
                chatService = binder.getService()
            }

            override fun onServiceDisconnected(name: ComponentName?)
            {
            }
        }

        bindChatService()
    }

    private fun bindChatService()
    {
        val intent = Intent(this, ChatService::class.java)
        bindService(intent, chatServiceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun startChatService()
    {
        startService(Intent(applicationContext, ChatService::class.java))
    }

    /**
     * Negating the flag inside the guard always leaves it false, so the next start call builds a
     * fresh Timer.
     */
    private fun stopGetAllStreamsTimer()
    {
        if(getAllStreamsTimerIsRunning)
        {
            getAllStreamsTimer.cancel()
            getAllStreamsTimerIsRunning = !getAllStreamsTimerIsRunning
        }
    }

    private fun stopPingRequestTimer()
    {
        if(pingRequestTimerIsRunning)
        {
            pingRequestTimer.cancel()
            pingRequestTimerIsRunning = !pingRequestTimerIsRunning
        }
    }

    private fun startGetAllStreamsTimer()
    {
        if(!getAllStreamsTimerIsRunning)
        {
            getAllStreams()
            getAllStreamsTimerIsRunning = !getAllStreamsTimerIsRunning
        }
    }

    private fun startPingRequestTimer()
    {
        if(!pingRequestTimerIsRunning)
        {
            sendPingRequestOnSchedule()
            pingRequestTimerIsRunning = !pingRequestTimerIsRunning
        }
    }

    /**
     * Starting the service keeps it alive apart from the binding. Rebinding also happens when the
     * service is running but no binder has arrived yet.
     */
    private fun startChatServiceIfNeeded()
    {
        if(!isMyServiceRunning(ChatService::class.java) || chatService == null)
        {
            startChatService()
            setupChatServiceConnection()
        }
    }

    /**
     * Acts only when a binder is present and the activity is not blocked. A disconnected manager
     * is resumed if paused, otherwise connected. A paused manager with no coverage is unpaused.
     * Other states are left as they are.
     */
    private fun resumeConnectionIfNeeded(nameOfActiveActivity: String)
    {
        val chatManager = chatService?.chatManager
        val currentState = chatManager?.state

        if (chatService != null && !blockedActivities.contains(nameOfActiveActivity))
        {
            if (currentState == ChatManager.ConnectionState.disconnected)
            {
                if (chatManager!!.connectionIsPaused)
                {
                    chatManager.resume()
                }
                else
                {
                    chatManager.connect()
                }
            }
            else if(currentState == ChatManager.ConnectionState.noCoverage && chatManager!!.connectionIsPaused)
            {
                chatManager.unpause()
            }
        }
    }

    private fun logoutIfNeeded(nameOfActiveActivity: String)
    {
        val chatManager = chatService?.chatManager

        if(blockedActivities.contains(nameOfActiveActivity))
        {
            chatManager?.logout()
            stopPingRequestTimer()
            stopGetAllStreamsTimer()
        }
    }

    private fun startTimerIfNeeded(nameOfActiveActivity: String)
    {
        if(!blockedActivities.contains(nameOfActiveActivity))
        {
            startPingRequestTimer()
            startGetAllStreamsTimer()
        }
    }

    private fun setupActivityListener()
    {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks
        {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
            {
            }

            override fun onActivityDestroyed(activity: Activity)
            {
            }

            override fun onActivityPaused(activity: Activity)
            {
                activeActivity = null
            }

            // Binding completes later, so on the first resume chatService is usually still null
            // and resumeConnectionIfNeeded does nothing. Timer start and logout test
            // blockedActivities in opposite ways, so only one of them acts on any resume.
            override fun onActivityResumed(activity: Activity)
            {
                activeActivity = activity
                val nameOfActiveActivity = activity.javaClass.simpleName
                startChatServiceIfNeeded()
                resumeConnectionIfNeeded(nameOfActiveActivity)
                startTimerIfNeeded(nameOfActiveActivity)
                logoutIfNeeded(nameOfActiveActivity)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle)
            {
            }

            override fun onActivityStarted(activity: Activity)
            {
            }

            override fun onActivityStopped(activity: Activity)
            {
            }

        })
    }

    private fun setupComponentCallbacks()
    {
        registerComponentCallbacks(object : ComponentCallbacks2
        {
            override fun onLowMemory()
            {
            }

            override fun onTrimMemory(level: Int)
            {
                // App UI went to the background
                if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
                {
                    // Suspending instead of logging out lets the next resume continue the session.
                    // Stopping the timers clears their flags, so that resume schedules them again.
                    this@DatingApp.chatService?.chatManager?.suspend()
                    stopPingRequestTimer()
                    stopGetAllStreamsTimer()

                    DataManager.getInstance().clearConversationsStatus()

                    NotificationsManager.cancelChatNotifications()
                }
            }

            override fun onConfigurationChanged(newConfig: Configuration)
            {
            }
        })
    }

    /**
     * Matches on the fully qualified class name of each service that ActivityManager reports, and
     * returns false when none match.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Runs on the Timer's own background thread, once right away and then every 15000 ms, and does
     * nothing while no service is bound.
     */
    private fun getAllStreams()
    {
        getAllStreamsTimer = Timer()

        getAllStreamsTimer.schedule(object : TimerTask()
        {
            override fun run()
            {
                if(chatService == null) return
                chatService?.chatManager?.getAllStreams()
            }
        }, 0, 15000)
    }

    /**
     * Fires right away and then every 120000 ms off the main thread. Both callbacks ignore the
     * ping's result, so a failure never affects the timer.
     */
    private fun sendPingRequestOnSchedule()
    {
        pingRequestTimer = Timer()

        pingRequestTimer.schedule(object : TimerTask()
        {
            override fun run()
            {
                if(activeActivity != null)
                {
                    ServerAPI.shared.ping(object : APICallback<Any>
                    {
                        override fun onFailure(code: Int, message: String?) {}

                        override fun onSuccess(data: Any?) {}
                    })
                }
            }
        }, 0,120000)
    }
}
