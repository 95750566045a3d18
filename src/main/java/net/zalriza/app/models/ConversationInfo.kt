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
    private var id: Int;
    private var userId: Int;
    private var profile: RealmBriefUser?;
    private var conversation: RealmConversation?;
    /**
     * Never assigned; getOrder computes the value instead of reading this field.
     */
    private var order: Int = 0;

    init {
        this.id = id;
        this.userId = userId;
        this.profile = profile;
        this.conversation = conversation;
    }

    fun getId(): Int = this.id;
    fun setId(id: Int) {
        this.id = id;
    }

    fun getUserId(): Int = this.userId;
    fun setUserId(userId: Int) {
        this.userId = userId;
    }

    fun getProfile(): RealmBriefUser? = this.profile;
    fun setProfile(profile: RealmBriefUser?) {
        this.profile = profile;
    }

    fun getConversation(): RealmConversation? = this.conversation;
    fun setConversation(conversation: RealmConversation?) {
        this.conversation = conversation;
    }

    // Sort priority: conversation with a status, then unread messages, then online users, then the rest
    fun getOrder(): Int {
        // A null conversation also differs from Status.none, so a profile with no conversation
        // ranks 2.
        if (this.conversation?.status != Status.none) {
            return 2;
        } else if (this.conversation?.unreadCount!! > 0) {
            return 1;
        } else {
            // Throws if profile is null or isOnline is null. Higher values sort first: 2, 1, 0,
            // then -1.
            return if (this.profile?.isOnline!!) 0 else -1;
        }
    }
}
