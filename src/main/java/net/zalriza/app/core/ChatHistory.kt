/*
 * Keeps chat conversations and messages through the DataManager singleton taken at construction,
 * and every method here forwards to it. Incoming text from a blocked user is dropped; other
 * incoming text is stored and reported to the optional notificationDelegate with a priority worked
 * out from the conversation. Starting or stopping an active chat first stores a START or STOP
 * service message and then changes the conversation state. Stream calls mark or clear stream
 * availability per conversation and end video only when the status is video.
 */
package net.zalriza.app.core

import java.util.ArrayList

import net.zalriza.app.core.webrtc.ServiceMessage
import net.zalriza.app.models.Message
import net.zalriza.app.models.Notification
import net.zalriza.app.models.NotificationsType
import net.zalriza.app.models.RealmConversation

class ChatHistory {

    /**
     * Optional: while it is null, incoming messages are still stored but no Notification is
     * raised.
     */
    var notificationDelegate: NotificationDelegate? = null
    private var dataManager: DataManager = DataManager.getInstance()

    fun get(userId: Int): RealmConversation? = dataManager.getConversation(userId)

    fun approve(userId: Int) {
        dataManager.approveConversation(userId)
    }

    fun addOutgoingMessage(text: String, userId: Int) {
        val message = Message(userId, text)
        // The id comes from dataManager.getIdForMessage(), the same source that incoming and
        // service messages use.
        message.id = dataManager.getIdForMessage()
        message.type = MessageType.typeOutgoing
        dataManager.conversationAddMessage(message)
    }

    fun addIncomingMessage(text: String, userId: Int) {

        // A blocked sender's message is dropped before an id is taken, so it is neither stored nor
        // notified.
        if (dataManager.userIsBlocked(userId)) { return }

        val message = Message(userId, text)
        message.id = dataManager.getIdForMessage()
        message.type = MessageType.typeIncoming

        // The priority and photo are read before the message is added, so getPriority sees the
        // conversation as it stood before this message.
        val priority = getPriority(dataManager.getConversation(userId))
        val briefUserProfilePhoto = dataManager.getBriefUserProfilePhoto(userId)

        dataManager.conversationAddMessage(message)

        val notification = Notification(userId, NotificationsType.live, text, priority, briefUserProfilePhoto)
        notificationDelegate?.onNewMessage(notification)

    }

    /**
     * Stores the messages exactly as given, keeping their own ids and types, with no block check
     * and no notification.
     */
    fun addMessages(messages: ArrayList<Message>) {
        for (message in messages) {
            dataManager.conversationAddMessage(message)
        }
    }

    fun startActiveChat(userId: Int) {
        val messageId = dataManager.getIdForMessage()
        val serviceMessage = Message.service(userId, ServiceMessage.START, messageId)
        dataManager.conversationAddMessage(serviceMessage)
        dataManager.conversationStart(userId)
    }

    /**
     * Stores the STOP service message, then stops video and terminates the conversation;
     * stopActiveChats repeats this for each conversation DataManager reports as active.
     */
    fun stopActiveChat(userId: Int) {
        val messageId = dataManager.getIdForMessage()
        val serviceMessage = Message.service(userId, ServiceMessage.STOP, messageId)
        dataManager.conversationAddMessage(serviceMessage)
        dataManager.conversationStopVideo(userId)
        dataManager.conversationTerminate(userId)
    }

    fun stopActiveChats() {
        for (conversation in dataManager.getActiveConversations()) {
            stopActiveChat(conversation.userId)
        }
    }

    fun addStream(userId: Int) {
        dataManager.conversationAddStream(userId)
    }

    /**
     * Ends only the video; a missing conversation fails the status check, so nothing happens for
     * an unknown user.
     */
    fun stopStream(userId: Int) {
        val conversation = get(userId)
        if (conversation?.status == Status.video) {
            dataManager.conversationStopVideo(userId)
        }
    }

    /**
     * Unlike stopStream, this always removes the stream mark, even when there was no video to
     * stop.
     */
    fun removeStream(userId: Int) {
        val conversation = get(userId)
        if (conversation?.status == Status.video) {
            dataManager.conversationStopVideo(userId)
        }
        dataManager.conversationRemoveStream(userId)
    }

    /**
     * Clears the stream mark on every stored conversation, not only the active ones.
     */
    fun resetStreamAvailability() {
        for (conversation in dataManager.getConversations()) {
            dataManager.conversationRemoveStream(conversation.userId)
        }
    }

    /**
     * Worked cases: a null conversation or any status other than none gives 0; status none, not
     * approved and the user not a contact gives 3; status none and either approved or a contact
     * gives 1.
     */
    private fun getPriority(conversation: RealmConversation?): Int {
        if (conversation?.status != Status.none) return 0
        if (!conversation.isApproved && !dataManager.userIsContact(conversation.userId)) return 3
        return 1
    }

}
