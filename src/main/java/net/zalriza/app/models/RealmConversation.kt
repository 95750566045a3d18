/*
 * Tracks one conversation with a user as a Realm record: its messages, counts of incoming and
 * outgoing messages, an unread counter, a status and stream flags. add updates the counters by
 * message type before appending. addMessage can reset the unread count afterwards. Status is
 * stored as its enum name, and start, startVideo, stopVideo and terminate move it between none,
 * text and video.
 */
package net.zalriza.app.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import net.zalriza.app.core.MessageType
import net.zalriza.app.core.Status

open class RealmConversation(
    @PrimaryKey
    var id: Int = 0,
    var userId: Int = 0,
    var messages: RealmList<Message> = RealmList()): RealmObject()
{
    /**
     * The status getter converts this with valueOf, which throws if the string is not a Status
     * name.
     */
    private var statusName: String = Status.none.name
    var hasStream: Boolean = false
    var isApproved: Boolean = false
    var ownStream: Boolean = false
    var incoming: Int = 0
    var outgoing: Int = 0
    var unreadCount: Int = 0

    /**
     * System messages are not counted here, so a conversation holding only system messages is
     * empty even though messages is not.
     */
    fun isEmpty() = incoming == 0 && outgoing == 0

    /**
     * An incoming message raises incoming and unreadCount, a system message raises only
     * unreadCount, and an outgoing message raises only outgoing. Any other type is appended
     * without changing the counts.
     */
    fun add(message: Message) {
        when (message.type) {
            MessageType.typeIncoming -> {
                incoming++
                unreadCount++
            }
            MessageType.typeOutgoing -> outgoing++
            MessageType.typeSystem -> unreadCount++
            else -> {}
        }
        messages.add(message)
    }

    fun addMessage(message: Message, isUnread: Boolean) {
        if (isUnread) {
            add(message)
        } else {
            add(message)
            // Runs after add, so unreadCount ends at 0, which also clears unread messages from
            // earlier.
            markAsRead()
        }
    }

    fun start() {
        // a video status takes priority over text
        if (statusName == Status.video.name) return
        statusName = Status.text.name
    }

    fun terminate() { statusName = Status.none.name }

    fun startVideo() { statusName = Status.video.name }

    fun stopVideo() {
        // Only the video status moves back to text; none and text stay unchanged.
        if(statusName != Status.video.name) return
        statusName = Status.text.name
    }

    var status: Status
        get() = Status.valueOf(statusName)
        set(status) { statusName = status.name }

    fun publishOwnStream() { ownStream = true }

    fun unpublishOwnStream() { ownStream = false }

    fun markAsRead() { unreadCount = 0 }

    override fun toString(): String {
        return "RealmConversation(userId=$userId, incoming='$incoming', outgoing='$outgoing', unreadCount=$unreadCount, messages=${messages.size}, status=$status)"
    }
}
