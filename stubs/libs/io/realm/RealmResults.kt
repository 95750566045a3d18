// Stand-in for Realm's RealmResults: the live, read-only result of a query. It re-runs its query when
// the store changed since it was last read (iterators walk a snapshot), and after a commit that changed
// its rows or a field of them (or of objects they link to) it calls its listeners on the main looper.
package io.realm

class RealmResults<E : RealmObject> internal constructor(
    private val clazz: Class<E>,
    private val filter: (E) -> Boolean,
    private val order: Comparator<E>?
) : java.util.AbstractList<E>(), OrderedRealmCollection<E> {
    private var cache = ArrayList<E>()
    private var seen = -1L
    private val listeners = ArrayList<Any>()
    internal var baseline: List<Any>? = null

    private val rows: ArrayList<E>
        get() = RealmStore.locked {
            if (seen != RealmStore.version) {
                val found = RealmStore.rows(clazz).filter(filter)
                cache = ArrayList(if (order == null) found else found.sortedWith(order))
                seen = RealmStore.version
            }
            cache
        }

    override val size: Int
        get() = rows.size

    override fun get(index: Int): E = rows[index]

    override fun iterator(): MutableIterator<E> = rows.iterator()

    /** A new live result with the same rows sorted by [fieldName] (it replaces any earlier sort). */
    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING): RealmResults<E> {
        val names = RealmStore.path(clazz, fieldName)
        val byField = compareBy<E> { RealmStore.get(it, names) as Comparable<*>? }
        return RealmResults(clazz, filter, if (sortOrder == Sort.ASCENDING) byField else byField.reversed())
    }

    override fun deleteAllFromRealm(): Boolean {
        val objects = rows
        RealmStore.write { RealmStore.delete(objects) }
        return objects.isNotEmpty()
    }

    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) = addListener(listener)

    fun addChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) = addListener(listener)

    /**
     * Callbacks come on the main looper, not on the registering thread's looper as in Realm.
     */
    internal fun addListener(listener: Any) {
        RealmStore.locked {
            if (RealmStore.watchedResults.add(this)) baseline = snapshot()
            listeners.add(listener)
        }
    }

    internal fun removeListener(listener: Any) {
        RealmStore.locked {
            listeners.remove(listener)
            if (listeners.isEmpty()) RealmStore.watchedResults.remove(this)
        }
    }

    fun removeAllChangeListeners() {
        RealmStore.locked {
            listeners.clear()
            RealmStore.watchedResults.remove(this)
        }
    }

    internal fun snapshot(): List<Any> = rows.map { it to RealmStore.snapshot(it, true) }

    /**
     * Collection listeners get an empty change set; Realm reports inserted, deleted and changed
     * ranges.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun deliver() = listeners.toList().forEach {
        if (it is RealmChangeListener<*>) (it as RealmChangeListener<RealmResults<E>>).onChange(this)
        else (it as OrderedRealmCollectionChangeListener<RealmResults<E>>).onChange(this, OrderedCollectionChangeSet())
    }
}
