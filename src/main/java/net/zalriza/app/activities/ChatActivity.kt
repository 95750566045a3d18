/*
 * The live chat screen binds one lady's conversation, read through DataManager, to a message list
 * and two WebRTC video views run by the app's ChatManager. onCreate finds the lady from the
 * parcelled profile or the id extra, prepares the conversation, and hooks database listeners that
 * redraw the list and the controls. Its buttons pass sends, stops, stream playback and camera
 * publishing to ChatManager with her id. onResume makes this screen the ChatManager delegate and
 * silences her notifications, and onPause undoes both. onDestroy detaches and releases the video
 * views.
 */
package net.zalriza.app.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_chat.*

import net.zalriza.app.DatingApp
import net.zalriza.app.R
import net.zalriza.app.adapters.ChatAdapter
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.PermissionsManager
import net.zalriza.app.core.Status
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.core.webrtc.PeerConnectionType
import net.zalriza.app.core.webrtc.ServiceMessage
import net.zalriza.app.models.Message
import net.zalriza.app.models.RealmBriefUser
import net.zalriza.app.models.RealmConversation

/**
 * The live chat with one lady, opened with "PROFILE" (a RealmBriefUser) from the lists and the
 * profile, or with "userId" from a chat notification.
 */
class ChatActivity : AppCompatActivity(), ChatManager.ChatManagerDelegate {

    /**
     * Null when the app has no chat service running; every call made through it is then skipped by
     * the safe calls.
     */
    private var chatManager: ChatManager? = null
    private val dataManager = DataManager.getInstance(this)
    /**
     * Stays 0 when neither extra yields a profile, and the conversation and messages are then
     * looked up for id 0.
     */
    private var userId = 0
    private var conversation: RealmConversation? = null
    private lateinit var messages: RealmResults<Message>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setSupportActionBar(chatToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A parcelled profile takes precedence; otherwise the notification's "userId" is looked up
        // locally, and a missing extra reads as 0.
        val profile = intent.getParcelableExtra<RealmBriefUser>(IntentVar.PROFILE)
            ?: dataManager.getLocalBriefUser(intent.getIntExtra("userId", 0))
        userId = profile?.id ?: 0
        supportActionBar?.title = profile?.firstName
        chatManager = (application as DatingApp).chatService?.chatManager
        // Both video views draw with the chat's shared EGL context.
        chatManager?.let {
            chatVideoIn.init(it.getEglBaseContext(), null)
            chatVideoOut.init(it.getEglBaseContext(), null)
        }

        // The welcome message is added to an empty conversation, which is then marked as read.
        conversation = dataManager.getConversation(userId)
        dataManager.prepareConversationForStart(conversation)

        messages = dataManager.getConversationMessages(userId)
        val adapter = ChatAdapter(messages, this)
        // stackFromEnd keeps the newest messages at the bottom, next to the input row, even when
        // the list is short.
        chatList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        chatList.adapter = adapter
        // Each database change to the messages redraws the whole list, scrolls to the last message
        // and marks the conversation read, because new messages are read as they arrive while the
        // chat is open.
        messages.addChangeListener { _ ->
            adapter.notifyDataSetChanged()
            chatList.scrollToPosition(adapter.itemCount - 1)
            dataManager.conversationMarkAsRead(conversation)
        }
        // A change of the conversation's status or stream flag re-derives the control visibility.
        conversation?.addChangeListener<RealmConversation> { _, _ -> updateControls() }

        // A stream still running from an earlier visit is shown again.
        if (conversation?.status == Status.video) chatManager?.attachInView(userId, chatVideoIn)
        // The own preview is attached whatever the status; whether it shows is decided only by
        // updateControls.
        chatManager?.attachOutView(chatVideoOut)
        updateControls()

        chatSendButton.setOnClickListener {
            val text = chatMessageEditText.text.toString().trim()
            // Input that is empty or whitespace only sends nothing and leaves the field as it is.
            if (text.isEmpty()) return@setOnClickListener
            chatManager?.sendMessage(text, userId)
            chatMessageEditText.setText("")
        }
        chatStopButton.setOnClickListener { chatManager?.stopActiveChat(userId) }
        chatVideoButton.setOnClickListener {
            // The video button toggles: in video status it stops her stream, otherwise it plays
            // her stream into chatVideoIn.
            if (conversation?.status == Status.video) chatManager?.stopStream(userId)
            else chatManager?.playStream(userId, chatVideoIn)
        }
        chatCameraButton.setOnClickListener {
            // The own camera toggles: a running own stream is unpublished; otherwise camera
            // permission is requested and publishing into chatVideoOut starts. In both cases the
            // controls are refreshed straight away.
            if (chatManager?.hasOwnStream == true) {
                chatManager?.unpublishStream()
            } else {
                PermissionsManager.getInstance(this).requestCameraPermission()
                chatManager?.publishStream(chatVideoOut)
            }
            updateControls()
        }
        chatSwitchCameraButton.setOnClickListener { chatManager?.switchCamera() }
    }

    /**
     * The stop button shows for any status other than none, and also while the conversation is
     * null, because null != none. The video button shows while she streams, and the incoming view
     * only in video status. The own preview and the switch-camera button appear together, while an
     * own stream exists.
     */
    private fun updateControls() {
        chatStopButton.visibility = if (conversation?.status != Status.none) View.VISIBLE else View.GONE
        chatVideoButton.visibility = if (conversation?.hasStream == true) View.VISIBLE else View.GONE
        chatVideoIn.visibility = if (conversation?.status == Status.video) View.VISIBLE else View.GONE
        val ownStream = if (chatManager?.hasOwnStream == true) View.VISIBLE else View.GONE
        chatVideoOut.visibility = ownStream
        chatSwitchCameraButton.visibility = ownStream
    }

    override fun onResume() {
        super.onResume()
        chatManager?.chatManagerDelegate = this
        // No chat notifications for the lady whose chat is open.
        NotificationsManager.currentUser = userId
        NotificationsManager.stopAndRemoveNotifications(userId)
        dataManager.conversationMarkAsRead(conversation)
    }

    override fun onPause() {
        super.onPause()
        NotificationsManager.currentUser = -1
        // The delegate is cleared only while it is still this screen, so a delegate that another
        // screen has set is left in place.
        if (chatManager?.chatManagerDelegate == this) chatManager?.clearChatManagerDelegate()
    }

    override fun onDestroy() {
        super.onDestroy()
        conversation?.removeAllChangeListeners()
        // Both video views are detached from her streams before their renderers are released.
        chatManager?.detachViewFromStream(userId, PeerConnectionType.incoming)
        chatManager?.detachViewFromStream(userId, PeerConnectionType.outgoing)
        chatVideoIn.release()
        chatVideoOut.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Any service error shows the popup that matches its kind, then stops publishing the own
     * camera and refreshes the controls.
     */
    override fun onErrorReceived(message: ServiceMessage) {
        when (message) {
            ServiceMessage.RECONNECT_ERROR -> NotificationsManager.showReconnectWindow(chatManager!!, this)
            ServiceMessage.NO_COINS_ERROR -> NotificationsManager.showNoCoinsWindow(message, this)
            else -> NotificationsManager.showErrorWindow(message, this)
        }
        chatManager?.unpublishStream()
        updateControls()
    }

    /**
     * Nothing to do here: the message list follows the database through its change listener.
     */
    override fun onMessageReceivedOrSent(userId: Int) {
    }

    override fun onStreamClosed(uid: Int) {
    }

    /**
     * Once every stream has closed, the controls are re-derived so that the video views and
     * buttons hide.
     */
    override fun onAllStreamsClosed() {
        updateControls()
    }
}
