package net.zalriza.app.models

/**
 * Reply envelope of a single-object call; like ListResponse, success is judged by code alone.
 */
data class Response<T>(val code: Int, val data: T?, val description: String?) {
    /**
     * Only the code counts. For example, code 2000 with null data is still successful.
     */
    val isSuccessful: Boolean
        get() = code == ResponseCode.success.code
}
