/*
 * Receives upload outcomes: the integer reply on success, or a code and message on failure.
 */
package net.zalriza.app.core.network

import android.app.Activity

abstract class UploadCallback(activity: Activity) : BaseCallback(activity) {
    abstract fun onSuccess(photoId: Int)
    abstract fun onFailure(code: Int, message: String?)
}
