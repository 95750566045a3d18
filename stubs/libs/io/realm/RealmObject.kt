// Stand-in for Realm's RealmObject: the base class of the models. It only holds the object's state
// (unmanaged, stored or deleted) and its change listeners; the data lives in the model's own fields.
package io.realm

abstract class RealmObject {
    // @Transient keeps these out of Gson and out of the store's field copies and snapshots.
    @Transient internal var state = UNMANAGED
    @Transient internal var listeners: MutableList<RealmObjectChangeListener<RealmObject>>? = null
    @Transient internal var baseline: List<Any?>? = null

    /** False once the object was deleted from the store; unmanaged objects are valid. */
    val isValid: Boolean
        get() = state != DELETED

    fun deleteFromRealm() {
        check(state == MANAGED) { "Only a stored, not yet deleted object can be deleted" }
        RealmStore.write { RealmStore.delete(listOf(this)) }
    }

    /** Called on the main looper after a commit that changed this object's fields or deleted it. */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> addChangeListener(listener: RealmObjectChangeListener<E>) =
        addChangeListener(listener as RealmObjectChangeListener<RealmObject>)

    /** Non-generic twin, chosen for `{ _, _ -> }` lambdas whose object type cannot be inferred. */
    @JvmName("addObjectChangeListener")
    fun addChangeListener(listener: RealmObjectChangeListener<RealmObject>) {
        // Any thread may register here, and callbacks always come on the main looper, not on the
        // registering thread's looper as in Realm.
        RealmStore.locked {
            require(state != UNMANAGED) { "Cannot add a listener to an unmanaged RealmObject" }
            if (RealmStore.watchedObjects.add(this)) baseline = RealmStore.snapshot(this, false)
            (listeners ?: ArrayList<RealmObjectChangeListener<RealmObject>>().also { listeners = it }).add(listener)
        }
    }

    fun removeAllChangeListeners() {
        RealmStore.locked {
            listeners = null
            RealmStore.watchedObjects.remove(this)
        }
    }
}
