// Stand-in for Realm's storage core (it has no public counterpart): one in-memory table per model class,
// keyed by its @PrimaryKey field, a process-wide lock held for the whole write transaction, reflection
// helpers for (private) fields and dotted link paths, and the change detection that drives listeners.
package io.realm

import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal const val UNMANAGED = 0
internal const val MANAGED = 1
internal const val DELETED = 2

internal object RealmStore {
    private val lock = ReentrantLock()
    private val tables = HashMap<Class<*>, MutableList<RealmObject>>()
    private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()
    val watchedObjects: MutableSet<RealmObject> = Collections.newSetFromMap(IdentityHashMap())
    val watchedResults: MutableSet<RealmResults<*>> = Collections.newSetFromMap(IdentityHashMap())

    /** Moves on every change of the store; RealmResults re-run their query when it moved. */
    @Volatile
    var version = 0L
        private set

    /** The thread inside a write transaction (it holds [lock] until the commit). */
    @Volatile
    private var writer: Thread? = null

    val inTransaction: Boolean
        get() = writer === Thread.currentThread()

    fun <T> locked(block: () -> T): T = lock.withLock(block)

    fun <T> write(block: () -> T): T {
        check(inTransaction) { "Cannot modify managed objects outside of a write transaction." }
        return block()
    }

    fun begin() {
        check(!inTransaction) { "The Realm is already in a write transaction" }
        lock.lock()
        writer = Thread.currentThread()
    }

    fun commit() {
        check(inTransaction) { "Not in a write transaction" }
        val deliveries: List<() -> Unit>
        try {
            adoptLinked()
            version++
            writer = null
            deliveries = changes()
        } finally {
            writer = null
            lock.unlock()
        }
        val looper = Looper.getMainLooper()
        // Without a main looper, as on a plain JVM, listeners run inline on the committing thread;
        // Realm posts each to its registering thread's looper.
        deliveries.forEach { if (looper == null) it() else Handler(looper).post(it) }
    }

    /** Realm.deleteRealm: drops every table and listener registration; stored objects become invalid. */
    fun clear() = locked {
        // Nothing checks for open Realms here; Realm.deleteRealm throws IllegalStateException
        // while any instance is still open.
        tables.values.flatten().forEach { it.state = DELETED }
        tables.clear()
        watchedObjects.clear()
        watchedResults.clear()
        version++
    }

    // ---- reflection

    /** Persisted fields of a model: declared fields of the class and its superclasses up to RealmObject. */
    fun fields(c: Class<*>): List<Field> = fieldCache.getOrPut(c) {
        generateSequence<Class<*>>(c) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun primaryKey(c: Class<*>): Field? = fields(c).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    private fun field(c: Class<*>, name: String): Field =
        fields(c).firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("Invalid field name: '$name' in ${c.simpleName}")

    /** Checks a field path such as "profile.isBlocked" against the model classes; returns its parts. */
    fun path(c: Class<*>, path: String): List<String> {
        val names = path.split('.')
        names.fold(c) { type, name -> field(type, name).type }
        return names
    }

    /** The value at a field path; null when a link on the way is null. */
    fun get(obj: Any, names: List<String>): Any? =
        names.fold<String, Any?>(obj) { o, name -> o?.let { field(it.javaClass, name).get(it) } }

    /** Query equality: numbers compare by value whatever their boxed type. */
    fun same(a: Any?, b: Any?): Boolean = when {
        a !is Number || b !is Number -> a == b
        a is Double || a is Float || b is Double || b is Float -> a.toDouble() == b.toDouble()
        else -> a.toLong() == b.toLong()
    }

    /** Field values of an object (links by identity, lists copied); [deep] adds the linked objects' values. */
    fun snapshot(obj: RealmObject, deep: Boolean): List<Any?> = fields(obj.javaClass).map { f ->
        when (val value = f.get(obj)) {
            is RealmObject -> if (deep) value to snapshot(value, false) else value
            is RealmList<*> -> value.map { if (deep && it is RealmObject) it to snapshot(it, false) else it }
            else -> value
        }
    }

    // ---- tables

    @Suppress("UNCHECKED_CAST")
    fun <E> rows(c: Class<E>): List<E> = locked {
        if (inTransaction) adoptLinked()
        ArrayList(tables[c].orEmpty()) as List<E>
    }

    private fun find(c: Class<*>, pk: Field, key: Any?) = tables[c]?.firstOrNull { same(pk.get(it), key) }

    /**
     * Stores [obj] and, recursively, the unmanaged objects it links to, and returns the stored instance:
     * [obj] itself when its key is new, else (only if [update]) the already stored object, into which
     * [obj]'s field values are copied so that every holder of it sees them.
     */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> store(obj: E, update: Boolean, seen: IdentityHashMap<RealmObject, RealmObject> = IdentityHashMap()): E {
        if (obj.state == MANAGED) return obj
        seen[obj]?.let { return it as E }
        val c = obj.javaClass
        val pk = primaryKey(c)
        val existing = pk?.let { find(c, it, it.get(obj)) }
        // A duplicate key throws IllegalArgumentException here, where Realm throws
        // RealmPrimaryKeyConstraintException.
        require(existing == null || update) { "Primary key value already exists: ${pk?.get(obj)} in ${c.simpleName}" }
        val target = existing ?: obj.also {
            tables.getOrPut(c) { ArrayList() }.add(it)
            it.state = MANAGED
            version++
        }
        seen[obj] = target
        for (f in fields(c)) {
            val value = f.get(obj)
            when {
                value is RealmObject -> f.set(target, store(value, true, seen))
                value is RealmList<*> -> {
                    val items = value.map { if (it is RealmObject) store(it, true, seen) else it }
                    val list = f.get(target) as? RealmList<Any?> ?: RealmList<Any?>().also { f.set(target, it) }
                    list.clear()
                    list.addAll(items)
                }
                existing != null -> f.set(target, value)
            }
        }
        if (existing != null) version++
        return target as E
    }

    /** Stores the unmanaged objects that stored objects were given as links or RealmList items. */
    @Suppress("UNCHECKED_CAST")
    private fun adoptLinked() {
        val seen = IdentityHashMap<RealmObject, RealmObject>()
        for (obj in tables.values.flatten()) for (f in fields(obj.javaClass)) {
            when (val value = f.get(obj)) {
                is RealmObject -> if (value.state != MANAGED) f.set(obj, store(value, true, seen))
                is RealmList<*> -> if (value.any { it is RealmObject && it.state != MANAGED }) {
                    (value as RealmList<Any?>).replaceAll { if (it is RealmObject) store(it, true, seen) else it }
                }
            }
        }
    }

    /** Removes objects from their tables and, as Realm does, from the links and lists that held them. */
    @Suppress("UNCHECKED_CAST")
    fun delete(objects: Collection<RealmObject>) {
        val gone: MutableSet<RealmObject> = Collections.newSetFromMap(IdentityHashMap())
        objects.filterTo(gone) { it.state == MANAGED }
        if (gone.isEmpty()) return
        tables.values.forEach { table -> table.removeAll { it in gone } }
        gone.forEach { it.state = DELETED }
        for (obj in tables.values.flatten()) for (f in fields(obj.javaClass)) {
            when (val value = f.get(obj)) {
                is RealmObject -> if (value in gone) f.set(obj, null)
                is RealmList<*> -> (value as RealmList<Any?>).removeAll { it is RealmObject && it in gone }
            }
        }
        version++
    }

    // ---- listeners

    /** After a commit: compares the watched results and objects with their last snapshot. */
    private fun changes(): List<() -> Unit> {
        val deliveries = ArrayList<() -> Unit>()
        for (results in watchedResults.toList()) {
            val now = results.snapshot()
            if (now != results.baseline) {
                results.baseline = now
                deliveries.add { results.deliver() }
            }
        }
        for (obj in watchedObjects.toList()) {
            val changes = if (obj.state == DELETED) {
                watchedObjects.remove(obj)
                ObjectChangeSet(true, emptyArray())
            } else {
                val before = obj.baseline
                val now = snapshot(obj, false)
                if (now == before) continue
                obj.baseline = now
                val names = fields(obj.javaClass).filterIndexed { i, _ -> before?.getOrNull(i) != now[i] }
                ObjectChangeSet(false, names.map { it.name }.toTypedArray())
            }
            deliveries.add { obj.listeners?.toList()?.forEach { it.onChange(obj, changes) } }
        }
        return deliveries
    }
}
