// Stand-in for Realm's RealmConfiguration: only records the builder's settings,
// since every Realm shares the one in-memory store.
package io.realm

/**
 * Settings are only recorded; unlike Realm, no file is opened or migrated.
 */
class RealmConfiguration private constructor(
    val realmFileName: String,
    val schemaVersion: Long,
    val deleteRealmIfMigrationNeeded: Boolean
) {
    class Builder {
        private var name = "default.realm"
        private var version = 0L
        private var deleteIfNeeded = false

        fun name(name: String) = apply { this.name = name }
        fun schemaVersion(version: Long) = apply { this.version = version }
        fun deleteRealmIfMigrationNeeded() = apply { deleteIfNeeded = true }
        fun build() = RealmConfiguration(name, version, deleteIfNeeded)
    }
}
