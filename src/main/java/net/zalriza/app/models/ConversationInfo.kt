package net.zalriza.app.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import net.zalriza.app.core.Status

/**
 * Default arguments give Realm the no-argument constructor it requires.
 */
open class ConversationInfo(id: Int = 0, userId: Int = 0, profile: RealmBriefUser? = null, conversation: RealmConversation? = null)
    : RealmObject() {
    @PrimaryKey
    var id: Int;
    var userId: Int;
    var profile: RealmBriefUser?;
    var conversation: RealmConversation?;

    init {
        this.id = id;
        this.userId = userId;
        this.profile = profile;
        this.conversation = conversation;
    }

    // Sort priority: conversation with a status, then unread messages, then online users, then the rest
    val order: Int get() {
        // A profile with no conversation has neither a status nor unread messages, so only its
        // online state ranks it.
        if (this.conversation != null && this.conversation?.status != Status.none) {
            return 2;
        } else if ((this.conversation?.unreadCount ?: 0) > 0) {
            return 1;
        } else {
            // Throws if profile is null or isOnline is null. Higher values sort first: 2, 1, 0,
            // then -1.
            return if (this.profile?.isOnline!!) 0 else -1;
        }
    }
}
