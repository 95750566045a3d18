/*
 * Pairs a nullable list payload with a status code, and reports success by comparing that code
 * with ResponseCode.success.
 */
package net.zalriza.app.models

data class ListResponse <T> (val code:Int, val data: List<T>?, val description: String?){
    val isSuccessful:Boolean
        get() = code==ResponseCode.success.code
}
