package net.zalriza.app.core

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.exceptions.RealmFileException

/**
 * This class is used to have some initialization for the main database using realm.
 */
class RealmDatabase private constructor(val realm: Realm) {

    companion object {
        /**
         * A single cached instance shared by every caller, created on first use.
         */
        private var database: RealmDatabase? = null

        @JvmStatic
        fun getInstance(): RealmDatabase {
            // This check-then-create is not synchronized, so concurrent first calls may each open
            // a Realm.
            if (database == null)
                database = RealmDatabase(getRealmDefaultInstance())
            return database!!
        }

        private fun getRealmDefaultInstance(): Realm {
            val realm: Realm
            // If the default file cannot be opened, it is deleted and reopened once; all stored
            // data is lost.
            try {
                realm = Realm.getDefaultInstance()
            } catch (re: RealmFileException) {
                //If the database file can't be opened, delete it and open a new one.
                val config: RealmConfiguration? = Realm.getDefaultConfiguration()
                if (config != null)
                    Realm.deleteRealm(config)
                // A second failure here is not caught and reaches the caller.
                return Realm.getDefaultInstance()
            }

            return realm
        }
    }
}
