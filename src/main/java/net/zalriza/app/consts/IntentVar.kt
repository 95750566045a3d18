/*
 * String keys for Intent extras. They sit in a companion object as const values, so callers use
 * them without an instance and they are inlined at compile time.
 */
package net.zalriza.app.consts

class IntentVar {
    companion object {

        const val REGISTER = "REGISTER"

        const val REGISTER_FACEBOOK = "FACEBOOK"
        const val REGISTER_API = "API"
        const val INDEX = "INDEX"
        /**
         * The value "ID" differs from ID's "id" only in case. Extra keys are case-sensitive, so
         * these are two separate keys.
         */
        const val FACEBOOK_USER_ID = "ID"
        const val PUSH_NOTIFICATIONS = "PUSH"
        const val PROFILE = "PROFILE"
        // Pass user id in Intent
        const val ID: String = "id"
        // Set user favorite state
        const val FAVORITE: String = "favorite"

        const val URLS="URLS"

        const val NAME="NAME"
        const val TYPE="TYPE"
        const val RT_TERMS= "TERMS"
        const val RT_ABOUT= "ABOUT"
        const val RT_IMBRA= "IMBRA"

        const val PHOTO_IDS = "PHOTO_IDS"
        const val CRITERIA = "CRITERIA"
    }
}
