// Stand-in for Realm's change listener types (RealmChangeListener, RealmObjectChangeListener,
// OrderedRealmCollectionChangeListener) and the change sets they receive. Listeners are called
// on the main looper after a commit that changed what they watch.
package io.realm

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}

fun interface RealmObjectChangeListener<T : RealmObject> {
    fun onChange(t: T, changeSet: ObjectChangeSet?)
}

fun interface OrderedRealmCollectionChangeListener<T> {
    fun onChange(t: T, changeSet: OrderedCollectionChangeSet)
}

/** What changed in one object: the names of the changed fields, or that it was deleted. */
class ObjectChangeSet internal constructor(val isDeleted: Boolean, val changedFields: Array<String>)

/** Passed to collection listeners; carries no detail (the app never reads it). */
class OrderedCollectionChangeSet internal constructor()
