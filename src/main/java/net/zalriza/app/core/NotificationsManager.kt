/*
 * Keeps a queue of chat invites and shows them one at a time as a heads-up system notification,
 * and also holds helpers for alert windows, toasts, a letter push notification and an in-window
 * popup. addNotification is the entry point: it drops or merges each invite, otherwise queues it,
 * and then calls processNextNotification. That method either shows the head of the queue at once
 * or posts a randomly delayed timer. One slot, currentHeadsUpNotification, marks a notification as
 * showing or loading; a 6-second timer clears it and pulls the next entry. The shared handler must
 * be created by initNotificationsManager before any invite arrives, and all queue and slot changes
 * happen on the main looper.
 */
package net.zalriza.app.core

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import net.zalriza.app.R
import net.zalriza.app.activities.AuthActivity
import net.zalriza.app.activities.ChatActivity
import net.zalriza.app.activities.DisableInvitesActivity
import net.zalriza.app.activities.InboxActivity
import net.zalriza.app.activities.PurchaseCoinsActivity
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.core.webrtc.ServiceMessage
import net.zalriza.app.models.Notification
import net.zalriza.app.models.NotificationsType
import net.zalriza.app.models.PhotoType
import net.zalriza.app.models.ResponseCode
import net.zalriza.app.utils.AlertWindow
import net.zalriza.app.utils.AlertWindowType
import net.zalriza.app.utils.EmojiParser

object NotificationsManager {

    /**
     * Pending invites, sorted ascending by priority after each queued insert; sortBy is stable, so
     * equal priorities keep arrival order.
     */
    private val notifications: MutableList<Notification> = mutableListOf()
    /**
     * The single display slot. It is non-null from the moment a heads-up starts loading its photo
     * until its dismissal timer or load error clears it.
     */
    internal var currentHeadsUpNotification: HeadsUpNotification? = null
    /**
     * Filled by createHeadsUpNotification, so it stays null, and cancel or notify calls through it
     * do nothing, until the first heads-up is built.
     */
    internal var notificationManager: NotificationManager? = null
    /**
     * Shared main-looper handler for dismissal and queue timers. Being lateinit, any postDelayed
     * before initNotificationsManager throws UninitializedPropertyAccessException.
     */
    internal lateinit var handler: Handler
    // false while chat invites are turned off
    private var isNewNotificationsWillAddedToQueue = true
    /**
     * Invites whose userId equals this value are dropped by addNotification; -1 leaves the filter
     * open until it is set.
     */
    var currentUser: Int = -1

    fun initNotificationsManager() {
        handler = Handler(Looper.getMainLooper())
    }

    fun addNotification(notification: Notification, context: Context) {

        // Invites are also dropped while the disable-invites dialog is open or during the
        // 30-minute pause.
        if (notification.userId == currentUser || !isNewNotificationsWillAddedToQueue)
            return

        // Example: the slot shows a live invite from user 7. A new live invite from 7 only
        // replaces the text; one from user 8 goes to the queue. When nothing is queued or showing,
        // any type is added and handled at once.
        if (isQueueEmpty()) {
            notifications.add(notification)
            processNextNotification(context)
        } else if (isCurrentCanBeUpdated(notification)) {
            updateNotification(notification.text, context)
        } else {
            queueNotification(notification)
            processNextNotification(context)
        }
    }

    private fun queueNotification(notification: Notification) {
        // Only live entries are stored by this path. A live entry from a user who already has one
        // queued overwrites that entry in place, keeping one pending invite per user; for other
        // types only the sort runs.
        if (notification.type == NotificationsType.live) {
            val index = findPreviousMessage(notification.userId)

            if (index == null) {
                notifications.add(notification)
            } else {
                notifications[index] = notification
            }
        }

        if (notifications.size > 1)
            notifications.sortBy { it.priority }
    }

    private fun findPreviousMessage(uid: Int) : Int? {
        // Returns the index of the first queued live entry from uid, or null when there is none.
        notifications.forEachIndexed { index, notification ->
            if (notification.type == NotificationsType.live && notification.userId == uid )
                return index
        }
        return null
    }

    fun stopAndRemoveNotifications(uid: Int) {

        // Only queued live entries of this user are removed. If this user's heads-up is on screen,
        // the system notification is cancelled, but the slot is left set for its pending timer to
        // clear.
        val notificationsForRemoving =
            notifications.filter { it.userId == uid && it.type == NotificationsType.live }
        notifications.removeAll(notificationsForRemoving)

        val notificationInfo = currentHeadsUpNotification?.notificationInfo ?: return

        if (notificationInfo.userId == uid)
            cancelCurrentActiveNotification()
    }

    private fun updateNotification(text: String, context: Context) {
        val currentHeadsUpNotification = currentHeadsUpNotification ?: return

        currentHeadsUpNotification.setText(text)
        if (::handler.isInitialized)
            // This clears every pending callback on the shared handler, not only the dismissal
            // timer. That includes scheduled queue timers, but not the 30-minute re-enable of
            // invites, which runs on a handler of its own.
            handler.removeCallbacksAndMessages(null)
        // Posting again under the same tag and id 0 replaces the visible notification, so the new
        // text appears without a second alert entry.
        notificationManager?.notify("heads-up", 0, currentHeadsUpNotification.notification)
        // The timer restarts, so the heads-up stays for 6 seconds after the latest update, then
        // frees the slot and moves the queue on.
        handler.postDelayed(
            {
                notificationManager?.cancel("heads-up", 0)
                NotificationsManager.currentHeadsUpNotification = null
                processNextNotification(context)
            },
            6000L
        )
    }

    private fun isCurrentCanBeUpdated(notification: Notification) : Boolean {
        // True only when the slot holds a live invite from the same user; the first check failing
        // on a null slot keeps the second from being reached.
        return (currentHeadsUpNotification?.notificationInfo?.type == NotificationsType.live
                && currentHeadsUpNotification!!.notificationInfo.userId == notification.userId)
    }

    internal fun processNextNotification(context: Context) {

        // An empty queue leaves any timer still pending as it is.
        if (notifications.size < 1)
            return

        val firstNotification = notifications.first()

        // Only an urgent head jumps straight into a free slot. Otherwise a timer is posted, and
        // each such call adds another, so several timers may be pending; whichever fires first
        // with a free slot takes the head, urgent or not.
        if (firstNotification.isUrgent && currentHeadsUpNotification == null){
            notifications.removeAt(0)
            showHeadsUpNotification(
                context,
                firstNotification
            )
        } else
            scheduleTimer(context)
    }

    private fun scheduleTimer(context: Context) {
        handler.postDelayed(
            {
                // The slot is rechecked when the timer fires, because an update or another timer
                // may have filled it in the meantime.
                if (notifications.size > 0 && currentHeadsUpNotification == null) {
                    val notification = notifications.first()
                    notifications.removeAt(0)
                    showHeadsUpNotification(
                        context,
                        notification
                    )
                }
            },
            // random delay between 5 and 25 seconds
            (5000..25000).shuffled().first().toLong()
        )
    }

    /**
     * The notification is posted by Picasso once the photo loads, not here. The 6-second dismissal
     * follows a successful load; a failed one frees the slot at once.
     */
    private fun showHeadsUpNotification(context: Context, notificationInfo: Notification) {

        if (currentHeadsUpNotification != null)
            return

        // The same RemoteViews is passed as the normal, expanded and heads-up layout of the
        // notification built below.
        val customPopupLayout = RemoteViews(context.packageName, R.layout.popup_notification)

        val headsUpNotification = createHeadsUpNotification(
            context,
            notificationInfo,
            customPopupLayout
        )
        headsUpNotification.setText(notificationInfo.text)
        headsUpNotification.initializeDisableInvitesPendingIntent(context)

        // Picasso's RemoteViews target sets the photo into photoImageView and then posts the
        // notification itself under tag "heads-up" and id 0, the same pair used by every cancel in
        // this object.
        Picasso.get()
            .load(PhotoType.womanSmall.url(notificationInfo.image))
            .transform(RoundedCornersTransformation(25, 1))
            .into(customPopupLayout, R.id.photoImageView, 0, headsUpNotification.notification, "heads-up", object : Callback {
                override fun onSuccess() {
                    // The dismissal runs on the shared handler, so cancelChatNotifications or
                    // updateNotification can remove or replace it.
                    handler.postDelayed(
                        {
                            notificationManager?.cancel("heads-up", 0)
                            currentHeadsUpNotification = null
                            processNextNotification(context)
                        },
                        6000L
                    )
                }

                // Without the photo nothing was shown, so the slot is freed for the next one. It is
                // posted, so it runs after the slot is marked busy below.
                override fun onError(e: Exception?) {
                    handler.post {
                        currentHeadsUpNotification = null
                        processNextNotification(context)
                    }
                }
            })

        // The slot is filled synchronously, so any call made before Picasso answers returns early
        // at the top of this method.
        currentHeadsUpNotification = headsUpNotification
    }

    private fun createHeadsUpNotification(
        context: Context,
        notificationInfo: Notification,
        customPopupLayout: RemoteViews
    ) : HeadsUpNotification {

        // The chat screen reads the sender from the "userId" extra.
        val messageIntent = Intent(context, ChatActivity::class.java)
        messageIntent.putExtra("userId", notificationInfo.userId)
        // FLAG_IMMUTABLE exists only from API 23, hence the branch. Request code 1 with
        // FLAG_CANCEL_CURRENT replaces the previous chat PendingIntent, so only the newest
        // heads-up carries a live tap action.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                context,
                1,
                messageIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                context,
                1,
                messageIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        }

        // The system service is cached in the shared field here, and later cancels and re-posts go
        // through it.
        notificationManager = context.getSystemService(androidx.appcompat.app.AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above a channel is required; creating one with an existing id does not
            // change its importance. High importance is what lets the notification appear as a
            // heads-up there.
            notificationManager?.createNotificationChannel(
                NotificationChannel(
                    "default_heads-up_notification_channel_id",
                    "default_heads-up_notification_channel",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
            NotificationCompat.Builder(context.applicationContext, "default_heads-up_notification_channel_id")
        } else {
            // Below API 26 there is no channel, so PRIORITY_MAX together with DEFAULT_ALL sound
            // and vibration set below decides heads-up display.
            NotificationCompat.Builder(context.applicationContext)
        }
        builder.setSmallIcon(R.drawable.ic_golden_heart)
            .setColor(Color.argb(255, 250, 59, 108))
            .setCustomContentView(customPopupLayout)
            .setCustomBigContentView(customPopupLayout)
            .setCustomHeadsUpContentView(customPopupLayout)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        return HeadsUpNotification(builder.build(), notificationInfo)
    }

    private fun isQueueEmpty(): Boolean {
        // Counts as empty only when nothing is queued and nothing is showing or loading.
        return notifications.size == 0 && currentHeadsUpNotification == null
    }

    fun cancelChatNotifications() {
        // Besides the queue and slot, this clears every pending timer on the shared handler, so
        // neither a dismissal nor a queue timer fires afterwards.
        currentHeadsUpNotification = null
        cancelCurrentActiveNotification()
        if (::handler.isInitialized)
            handler.removeCallbacksAndMessages(null)
        notifications.clear()
    }

    /**
     * Pairs the built system notification with the invite it shows, which isCurrentCanBeUpdated
     * and stopAndRemoveNotifications read.
     */
    class HeadsUpNotification(val notification: android.app.Notification, val notificationInfo: Notification) {

        fun setText(text: String) {
            // Emoji keys in the text are converted to Unicode first. All three layouts get the
            // same text, and the change shows only when the notification is next posted.
            val parsedText = EmojiParser.replaceKeyWithUnicode(text)
            notification.headsUpContentView.setTextViewText(R.id.messageEditText, parsedText)
            notification.bigContentView.setTextViewText(R.id.messageEditText, parsedText)
            notification.contentView.setTextViewText(R.id.messageEditText, parsedText)
        }

        fun initializeDisableInvitesPendingIntent(context: Context) {
            // Request code 0 keeps this PendingIntent distinct from the chat one built with code
            // 1, so neither replaces the other.
            val disableInvitesIntent = Intent(context, DisableInvitesActivity::class.java)
            disableInvitesIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val disableInvitesPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getActivity(
                    context,
                    0,
                    disableInvitesIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    0,
                    disableInvitesIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
            }

            this.notification.headsUpContentView.setOnClickPendingIntent(R.id.disableInvitesButton, disableInvitesPendingIntent)
            this.notification.bigContentView.setOnClickPendingIntent(R.id.disableInvitesButton, disableInvitesPendingIntent)
            this.notification.contentView.setOnClickPendingIntent(R.id.disableInvitesButton, disableInvitesPendingIntent)
        }
    }

    fun showHeadsUpNotificationFromFirebase(context: Context,
                                            uid: Int,
                                            type: ServerAPI.NotificationType,
                                            message: String,
                                            title: String) {
        // Only letter pushes produce a notification; every other type is ignored.
        if (type != ServerAPI.NotificationType.letter)
            return

        val notificationManager = context.getSystemService(androidx.appcompat.app.AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "default_notification_channel_id",
                    "default_notification_channel",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
            NotificationCompat.Builder(context, "default_notification_channel_id")
        } else {
            NotificationCompat.Builder(context)
        }
        val inboxIntent = Intent(context, InboxActivity::class.java)
        inboxIntent.putExtra(IntentVar.ID, uid)
        // Using uid as both the request code and the notify id gives each sender one inbox
        // notification: a newer letter from the same uid replaces the older one and its intent.
        val inboxPendingIntent = PendingIntent.getActivity(
            context,
            uid,
            inboxIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        val notification = builder
            .setSmallIcon(R.drawable.ic_golden_heart)
            .setColor(Color.argb(255, 250, 59, 108))
            .setContentText(message)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(inboxPendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(
            "push-notification",
            uid,
            notification
        )
    }

    fun showReconnectWindow(chatManager: ChatManager, context: Context) {

        val alertWindow = AlertWindow(context, AlertWindowType.typeTwoButtons)

        alertWindow.promptTitle.text = context.resources.getString(R.string.error)
        alertWindow.promptDescription.text = ServiceMessage.RECONNECT_ERROR.message

        // Reconnect starts a new connection on the given ChatManager before the dialog closes;
        // cancel only closes it.
        alertWindow.reconnectButton.setOnClickListener {
            chatManager.connect()
            alertWindow.dismissAlert()
        }
        alertWindow.cancelButton.setOnClickListener {
            alertWindow.dismissAlert()
        }

        alertWindow.showAlert()
    }

    fun showErrorWindow(message: ServiceMessage,
                        context: Context) {
        val alert = AlertWindow(context).apply {
            promptTitle.text = context.resources.getString(R.string.error)
            promptDescription.text = message.message
        }

        alert.showAlert()

        // A handler separate from the shared one, so clearing the queue timers does not stop this
        // 3-second auto-dismiss.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                alert.dismissAlert()
            },
            3000L
        )
    }

    fun showNoCoinsWindow(message: ServiceMessage,
                          context: Context) {
        val handler = Handler(Looper.getMainLooper())

        val alert = AlertWindow(context, AlertWindowType.typeOneButton).apply {
            promptTitle.text = context.resources.getString(R.string.error)
            promptDescription.text = message.message
        }
        alert.purchaseCoinsButton.setOnClickListener {
            // Tapping purchase removes the pending 3-second dismissal before closing the dialog
            // and opening the purchase screen.
            handler.removeCallbacksAndMessages(null)
            alert.dismissAlert()
            context.startActivity(Intent(context, PurchaseCoinsActivity::class.java))
        }

        alert.showAlert()

        handler.postDelayed(
            {
                alert.dismissAlert()
            },
            3000L
        )
    }

    fun cancelCurrentActiveNotification() {
        notificationManager?.cancel("heads-up", 0)
    }

    fun removeNotificationsFromQueue() {
        currentHeadsUpNotification = null
        cancelCurrentActiveNotification()
        notifications.clear()
    }

    fun showDisableInvitesWindow(context: Context) {

        // New invites are blocked as soon as the dialog opens. Entries already queued are kept and
        // can still be shown.
        isNewNotificationsWillAddedToQueue = false

        val alert = AlertWindow(context, AlertWindowType.typeDisableInvites).apply {
            promptTitle.text = "Turn off the chat invites"
            promptDescription.text = "Are you sure of turning off all chat invites for 30 minutes?"
        }
        alert.okButton.setOnClickListener {
            // After OK, invites stay blocked for the 30-minute timer; Cancel restores them at
            // once. Both buttons finish the host, so context must be an AppCompatActivity or the
            // cast throws.
            turnOfNotificationsForThirtyMinutes()
            alert.dismissAlert()
            (context as AppCompatActivity).finish()
        }
        alert.cancelButton.setOnClickListener {
            isNewNotificationsWillAddedToQueue = true
            alert.dismissAlert()
            (context as AppCompatActivity).finish()
        }
        alert.showAlert()
    }

    private fun turnOfNotificationsForThirtyMinutes() {
        // A handler of its own, so clearing the shared one's callbacks keeps the re-enable.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                isNewNotificationsWillAddedToQueue = true
            },
            30 * 60 * 1000L // 30 minutes in milliseconds
        )
    }

    fun showNotificationInAlertWindow(code: Int?, context: Context){

        // Only three codes have a window. Any other value, including null, shows nothing.
        when (code) {
            ResponseCode.outdatedVersion.code -> {
                // The outdated-version alert is shown with the default AlertWindow content; no
                // text is set here.
                AlertWindow(context).showAlert()
            }
            ResponseCode.invalidToken.code -> {
                showSessionExpiredErrorNotification(context)
            }
            ResponseCode.insufficientFunds.code -> {
                showInsufficientFundsErrorNotification(context)
            }
        }
    }

    private fun showSessionExpiredErrorNotification(context: Context){
        val alert = AlertWindow(context).apply {
            promptTitle.text = context.resources.getString(R.string.error)
            promptDescription.text = context.resources.getString(R.string.session_hsa_expired)
        }

        alert.showAlert()

        // After 3 seconds the login screen is started; the alert itself is not dismissed by this
        // method.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                context.startActivity(Intent(context, AuthActivity::class.java))
            },
            3000L)
    }

    fun showInsufficientFundsErrorNotification(context: Context?){

        // A null context returns without showing anything.
        if (context == null)
            return

        val handler = Handler(Looper.getMainLooper())

        val alert = AlertWindow(context, AlertWindowType.typeOneButton).apply {
            promptTitle.text = context.resources.getString(R.string.error)
            promptDescription.text = context.resources.getString(R.string.insufficient_funds)
        }
        alert.purchaseCoinsButton.setOnClickListener {
            // Same flow as showNoCoinsWindow, but the text comes from string resources instead of
            // a ServiceMessage.
            handler.removeCallbacksAndMessages(null)
            alert.dismissAlert()
            context.startActivity(Intent(context, PurchaseCoinsActivity::class.java))
        }

        alert.showAlert()

        handler.postDelayed(
            {
                alert.dismissAlert()
            },
            3000L
        )
    }

    fun showErrorNotification(code: Int?, message: String?, activity: Activity){
        when (code) {
            ResponseCode.outdatedVersion.code -> {
                AlertWindow(activity).showAlert()
            }
            ResponseCode.invalidToken.code -> {
                showSessionExpiredErrorNotification(activity)
            }
            ResponseCode.insufficientFunds.code -> {
                showInsufficientFundsErrorNotification(activity)
            }
            else -> {
                // Codes without a window fall through to a toast.
                showToast(code, message, activity)
            }
        }
    }

    fun showToast(code: Int?, message: String?, activity: Activity) {
        // Known codes show the code and a fixed label on two lines. Custom errors keep the server
        // message under the code, and any other code, or null, shows the message alone.
        when (code) {
                ResponseCode.invalidRequest.code -> {
                    showToast("$code\nInvalid Request", activity)
                }
                ResponseCode.internalServerError.code -> {
                    showToast("$code\nServer Error", activity)
                }
                ResponseCode.customError.code -> {
                    showToast("$code\n$message", activity)
                }
                ResponseCode.networkError.code -> {
                    showToast("$code\nNetwork Error", activity)
                }
                ResponseCode.parsingError.code -> {
                    showToast("$code\nParsing Error", activity)
                }
                ResponseCode.internalError.code -> {
                    showToast("$code\nInternal Error", activity)
                }
                else -> {
                    showToast(message, activity)
                }
            }
    }

    fun showToast(message: String?, activity: Activity?, isLongToast: Boolean = false ) {
        // With a null activity nothing is shown. The toast is short unless isLongToast is true.
        if (activity != null) {
            setupToastView(activity, message, isLongToast).show()
        }
    }

    private fun setupToastView(activity: Activity, message: String?, isLongToast: Boolean) : Toast {
        // Inflating with a null parent means the root layout params of custom_toast are not
        // applied.
        val toastView: View = activity.layoutInflater.inflate(R.layout.custom_toast, null)
        val textView: TextView = toastView.findViewById(R.id.text)

        textView.text =  message

        val toast = Toast(activity);
        if (isLongToast) {
            toast.duration = Toast.LENGTH_LONG
        } else {
            toast.duration = Toast.LENGTH_SHORT
        }
        toast.view = toastView
        return toast
    }

    fun createPopupNotification(
        context: Activity,
        text: String,
        image: Int,
        onClickListener: View.OnClickListener?
    ) {

        // An in-window PopupWindow, not a system notification, though it uses the same
        // popup_notification layout as the heads-up.
        val displayMetrics = DisplayMetrics()

        context.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // The popup is 10 pixels narrower than the screen, so 1080 pixels wide gives 1070.
        val width = displayMetrics.widthPixels - 10

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.popup_notification, null)

        // The last argument, false, makes the popup non-focusable.
        val popupWindow = PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 5.0f
        }

        view.setOnClickListener(onClickListener)

        view.findViewById<TextView>(R.id.messageEditText).text = text
        // The placeholder shows until the photo loads. fit and centerCrop size the image to the
        // ImageView bounds.
        Picasso.get().load(PhotoType.womanSmall.url(image))
            .placeholder(R.drawable.ic_lady_placeholder)
            .fit()
            .centerCrop()
            .into(
                view.findViewById<ImageView>(R.id.photoImageView)
            )

        // The popup is pinned to the top edge of the activity's decor view.
        popupWindow.showAtLocation(context.window.decorView, Gravity.TOP, 0, 0)

        val handler = Handler(Looper.getMainLooper())

        // The popup is dismissed after 5 seconds by a handler of its own; the returned View has no
        // other way to close it.
        handler.postDelayed(
            {
                popupWindow.dismiss()
            }, 5000
        )
    }

}
