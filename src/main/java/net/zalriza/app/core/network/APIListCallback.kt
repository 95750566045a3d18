/*
 * List counterpart of APICallback, where onSuccess may receive a null list.
 */
package net.zalriza.app.core.network

interface APIListCallback<T> {
    fun onSuccess(data: List<T>?)
    fun onFailure(code: Int, message: String?)
}
