package net.zalriza.app.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every constructor argument has a default so Realm can create instances without arguments.
 */
open class Letter(id: Long = 0,
                  text: String? = "",
                  sentDate: String = "",
                  isOutgoing: Boolean = false,
                  isPayable: Boolean = false,
                  attachments: RealmList<Int>? = null,
                  correspondendId: Int = 0) : RealmObject() {
    /**
     * The id must be unique among stored letters; saving another letter with the same id clashes
     * with the existing one.
     */
    @PrimaryKey
    private var id: Long
    /**
     * Text is nullable even though its default is an empty string.
     */
    private var text: String?
    private var sentDate: String
    private var isOutgoing: Boolean
    private var isPayable: Boolean
    /**
     * Null means the letter has no attachments list, which is different from an empty list.
     */
    private var attachments: RealmList<Int>?
    private var correspondendId: Int

    init {
        this.id = id
        this.text = text
        this.sentDate = sentDate
        this.isOutgoing = isOutgoing
        this.isPayable = isPayable
        this.attachments = attachments
        this.correspondendId = correspondendId
    }

    fun getId() : Long = id
    fun setId(id: Long) {
        this.id = id
    }

    fun getText() : String? = text
    fun setText(text: String?) {
        this.text = text
    }

    fun getSentDate() : String = sentDate
    fun setSentDate(sentDate: String) {
        this.sentDate = sentDate
    }

    fun isOutgoing() : Boolean = isOutgoing
    fun setOutgoing(isOutgoing: Boolean) {
        this.isOutgoing = isOutgoing
    }

    fun isPayable() : Boolean = isPayable
    fun setPayable(isPayable: Boolean) {
        this.isPayable = isPayable
    }

    fun getAttachments(): RealmList<Int>? = attachments
    fun setAttachments(attachments: RealmList<Int>?) {
        this.attachments = attachments
    }

    fun getCorrespondendId(): Int = correspondendId
    fun setCorrespondendId(correspondendId: Int) {
        this.correspondendId = correspondendId
    }

    /**
     * Prints the attachments list directly, so its form depends on RealmList's own toString.
     */
    override fun toString() : String {
        return "id: " + id + ", text: " + text + ", sentDate: " + sentDate + ", isOutgoing: " + isOutgoing +
                ", isPayable: " + isPayable + ", attachments: " + attachments + ", correspondendId: " + correspondendId
    }
}
