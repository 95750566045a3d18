/*
 * Process-wide store over a private SharedPreferences file for the session token and its expiry,
 * the Firebase tokens, the Facebook connection flag and the push and email notification toggles.
 * init must run before any other member, because every read and write goes through the lateinit
 * preferences. Each put helper writes one key and commits it synchronously, while clearPreferences
 * wipes all keys with an asynchronous apply.
 */
package net.zalriza.app.core

import android.content.Context
import android.content.SharedPreferences
import net.zalriza.app.consts.StorageConsts

object DataStorage {

    private val PREF_NAME = "DATING"
    /**
     * These defaults are returned for keys never written, so unset flags read as false and an
     * unset expiry reads as 0.
     */
    private val BOOL_DEF = false
    private val LONG_DEF: Long = 0
    private val STRING_DEF = ""

    private lateinit var preferences: SharedPreferences
    private lateinit var context: Context

    /**
     * Sets both lateinit fields. Any member used before this throws
     * UninitializedPropertyAccessException, and a second call simply rebinds to the new context's
     * preferences.
     */
    fun init(applicationContent: Context) {
        this.context = applicationContent
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun putToken(token: String) {
        putString(StorageConsts.TOKEN, token)
    }

    fun putFirebaseToken(token: String) {
        putString(StorageConsts.FIREBASE_TOKEN, token)
    }

    fun putRefreshedFirebaseToken(token: String) {
        putString(StorageConsts.REFRESHED_FIREBASE_TOKEN, token)
    }

    fun setFacebookConnection(bool: Boolean) {
        putBoolean(StorageConsts.FACEBOOK_CONNECTION, bool)
    }

    fun putTokenExpires(expires: Long) { putLong(StorageConsts.EXPIRES, expires) }

    fun getFacebookConnection(): Boolean { return preferences.getBoolean(StorageConsts.FACEBOOK_CONNECTION, BOOL_DEF) }

    /**
     * Typed String? because SharedPreferences.getString is nullable Java API; a missing key yields
     * the supplied default.
     */
    val token: String? get() = preferences.getString(StorageConsts.TOKEN, STRING_DEF)

    val firebaseToken: String? get() = preferences.getString(StorageConsts.FIREBASE_TOKEN, STRING_DEF)

    val refreshedFirebaseToken: String? get() = preferences.getString(StorageConsts.REFRESHED_FIREBASE_TOKEN, STRING_DEF)

    val tokenExpires: Long get() = preferences.getLong(StorageConsts.EXPIRES, LONG_DEF)

    fun enablePushNotification(bool: Boolean) { putBoolean(StorageConsts.PUSH_NOTIFICATION, bool) }

    fun enableEmailNotification(bool: Boolean) { putBoolean(StorageConsts.EMAIL_NOTIFICATION, bool) }

    fun getPushNotificationState(): Boolean { return preferences.getBoolean(StorageConsts.PUSH_NOTIFICATION, BOOL_DEF) }

    fun getEmailNotificationState(): Boolean { return preferences.getBoolean(StorageConsts.EMAIL_NOTIFICATION, BOOL_DEF) }

    /**
     * apply updates the in-memory preferences at once but writes to disk asynchronously, unlike
     * the put helpers below, which commit synchronously.
     */
    fun clearPreferences() {
        val editor = preferences.edit()
        editor.clear().apply()
    }

    /**
     * commit blocks until the write finishes and returns a success flag, which is discarded here.
     */
    private fun putString(key: String, value: String) {
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.commit()
    }

    private fun putLong(key: String, value: Long) {
        val editor = preferences.edit()
        editor.putLong(key, value)
        editor.commit()
    }

    private fun putBoolean(key: String, bool: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(key, bool)
        editor.commit()
    }
}
