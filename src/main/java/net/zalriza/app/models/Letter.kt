/*
 * Stores a letter as a Realm object keyed by id. It holds the text, sent date, direction, payable
 * flag, attachment ids and correspondent id.
 */
package net.zalriza.app.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every parameter has a default, which gives Realm the no-argument constructor it needs. The class
 * is open so Realm can subclass it, and init copies the arguments into the persisted properties.
 */
open class Letter(id: Long = 0,
                  text: String? = "",
                  sentDate: String = "",
                  isOutgoing: Boolean = false,
                  isPayable: Boolean = false,
                  attachments: RealmList<Int>? = null,
                  correspondendId: Int = 0) : RealmObject() {
    /**
     * Realm keeps id unique among stored Letter objects.
     */
    @PrimaryKey
    var id: Long
    var text: String?
    var sentDate: String
    var isOutgoing: Boolean
    var isPayable: Boolean
    /**
     * Defaults to null when no attachment list is given.
     */
    var attachments: RealmList<Int>?
    var correspondendId: Int

    init {
        this.id = id
        this.text = text
        this.sentDate = sentDate
        this.isOutgoing = isOutgoing
        this.isPayable = isPayable
        this.attachments = attachments
        this.correspondendId = correspondendId
    }

    override fun toString() : String {
        return "id: " + id + ", text: " + text + ", sentDate: " + sentDate + ", isOutgoing: " + isOutgoing +
                ", isPayable: " + isPayable + ", attachments: " + attachments + ", correspondendId: " + correspondendId
    }
}
