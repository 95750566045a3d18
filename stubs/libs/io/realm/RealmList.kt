// Stand-in for Realm's RealmList: a plain ArrayList (it may hold model objects or primitives such as Int).
// When its owner is stored, unmanaged model objects in it are stored too and replaced by the stored instances.
package io.realm

class RealmList<E> : ArrayList<E>(), OrderedRealmCollection<E> {
    /**
     * An unmanaged list is just cleared here; Realm throws UnsupportedOperationException.
     */
    override fun deleteAllFromRealm(): Boolean {
        val objects = filterIsInstance<RealmObject>().filter { it.state == MANAGED }
        RealmStore.write { RealmStore.delete(objects) }
        val changed = isNotEmpty()
        clear()
        return changed
    }
}
