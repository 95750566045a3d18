/*
 * Realm record keyed by id, holding unread and total counts, an optional profile, and a priority
 * defaulting to -1.
 */
package net.zalriza.app.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RealmCorrespondence(
    @PrimaryKey
    var id: Int = 0,
    var unread: Int = 0,
    var total: Int = 0,
    var profile: RealmBriefUser? = null,
    var priority: Int = -1): RealmObject()
