/*
 * Lets upload callbacks check whether their activity is finishing before results are delivered.
 */
package net.zalriza.app.core.network

import android.app.Activity

abstract class BaseCallback(private val activity: Activity) {
    fun isAlive(): Boolean = !activity.isFinishing
}
