// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics): records nothing remote.
@file:Suppress("UNUSED_PARAMETER")

package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/** Writes each event to the log and nowhere else. */
class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.d("FirebaseAnalytics", "event $name ${params ?: ""}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
