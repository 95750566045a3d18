// Stand-in for Realm's RealmQuery: conditions on (private) fields or dotted link paths, read by reflection.
// Conditions are ANDed; or() starts a new AND group, so a.b.or().c.d means (a && b) || (c && d).
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val groups = mutableListOf(mutableListOf<(Any) -> Boolean>())

    fun equalTo(fieldName: String, value: Any?): RealmQuery<E> = condition(fieldName) { RealmStore.same(it, value) }

    fun notEqualTo(fieldName: String, value: Any?): RealmQuery<E> = condition(fieldName) { !RealmStore.same(it, value) }

    fun or(): RealmQuery<E> = apply { groups.add(mutableListOf()) }

    fun findAll(): RealmResults<E> {
        val test = groups.map { it.toList() }
        return RealmResults(clazz, { obj -> test.any { group -> group.all { it(obj) } } }, null)
    }

    fun findFirst(): E? = findAll().firstOrNull()

    /** The largest value of a numeric field among the matches, or null when nothing matches. */
    fun max(fieldName: String): Number? {
        val names = RealmStore.path(clazz, fieldName)
        return findAll().mapNotNull { RealmStore.get(it, names) as Number? }.maxByOrNull { it.toDouble() }
    }

    private fun condition(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> {
        val names = RealmStore.path(clazz, fieldName)
        groups.last().add { test(RealmStore.get(it, names)) }
        return this
    }
}
