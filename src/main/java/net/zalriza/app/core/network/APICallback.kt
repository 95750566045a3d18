package net.zalriza.app.core.network

/**
 * Generic result callback for a single value; failures carry a numeric code and a message instead
 * of a value. Either may be null when the reply carries none.
 */
interface APICallback<in T> {
    fun onSuccess(data: T?)
    fun onFailure(code: Int, message: String?)
}
