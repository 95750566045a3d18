// Stand-in for Realm's Realm: the entry point. Every instance works on the one process-wide in-memory
// store (RealmStore): nothing is written to disk and no native library is loaded.
package io.realm

import android.content.Context

class Realm private constructor() {
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    /** True while the calling thread holds the write transaction. */
    val isInTransaction: Boolean
        get() = RealmStore.inTransaction

    /** Blocks while another thread holds the write transaction; throws if this thread already does. */
    fun beginTransaction() = RealmStore.begin()

    /** Ends the transaction, then posts the change listeners to the main looper. */
    fun commitTransaction() = RealmStore.commit()

    /** Runs [transaction] in a write transaction and commits, even when it throws (there is no rollback). */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } finally {
            // Unlike Realm, which cancels the transaction when execute throws, writes made before
            // the throw are kept here.
            commitTransaction()
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz)

    /** Stores [obj] itself (it becomes managed); throws if its primary key is already stored. */
    fun <E : RealmObject> copyToRealm(obj: E): E = RealmStore.write { RealmStore.store(obj, false) }

    /** Stores [obj], or copies its values into the stored object with the same primary key and returns that. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = RealmStore.write { RealmStore.store(obj, true) }

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { copyToRealmOrUpdate(it) }

    /** Stores a new object made by the no-arg constructor with its @PrimaryKey field set to [primaryKeyValue]. */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E = RealmStore.write {
        val obj = clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val pk = RealmStore.primaryKey(clazz) ?: throw IllegalArgumentException("${clazz.simpleName} has no @PrimaryKey")
        val isLong = pk.type == Long::class.javaPrimitiveType || pk.type == Long::class.javaObjectType
        pk.set(obj, if (isLong && primaryKeyValue is Number) primaryKeyValue.toLong() else primaryKeyValue)
        RealmStore.store(obj, false)
    }

    companion object {
        private var defaultConfiguration: RealmConfiguration? = null

        /** Nothing to load; getDefaultInstance works without it too. */
        @JvmStatic
        fun init(@Suppress("UNUSED_PARAMETER") context: Context) {}

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultConfiguration(): RealmConfiguration? = defaultConfiguration

        /**
         * Unlike Realm, which throws when no default configuration is set, this never needs one.
         */
        @JvmStatic
        fun getDefaultInstance(): Realm = Realm()

        /** Empties the store: every table and listener registration goes, stored objects become invalid. */
        @JvmStatic
        fun deleteRealm(@Suppress("UNUSED_PARAMETER") configuration: RealmConfiguration): Boolean {
            // Realm throws while instances of the file are still open; this empties the store
            // regardless.
            RealmStore.clear()
            return true
        }
    }
}
