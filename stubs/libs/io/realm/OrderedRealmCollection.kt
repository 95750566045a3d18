// Stand-in for Realm's OrderedRealmCollection: the list interface shared by RealmResults and RealmList.
package io.realm

interface OrderedRealmCollection<E> : MutableList<E> {
    /** Deletes every object of the collection from the store. */
    fun deleteAllFromRealm(): Boolean
}
