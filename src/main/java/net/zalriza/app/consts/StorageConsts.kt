/*
 * String keys for values kept in storage, held as compile-time constants in a companion object.
 * Each key has its own value, so no two entries overwrite each other.
 */
package net.zalriza.app.consts

/**
 * Constants for keys for Storage
 */

class StorageConsts {
    companion object {
        const val TOKEN: String = "TOKEN"
        const val EXPIRES: String = "EXPIRES"
        const val PUSH_NOTIFICATION: String = "PUSH_NOTIFICATION"
        const val EMAIL_NOTIFICATION: String = "EMAIL_NOTIFICATION"
        const val FIREBASE_TOKEN: String = "FIREBASE_TOKEN"
        /**
         * A key separate from FIREBASE_TOKEN, so the two tokens are stored side by side.
         */
        const val REFRESHED_FIREBASE_TOKEN: String = "REFRESHED_FIREBASE_TOKEN"
        const val FACEBOOK_CONNECTION = "FACEBOOK_CONNECTION"
    }
}
