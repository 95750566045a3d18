package net.zalriza.app.models

/**
 * Session token; expires is in epoch milliseconds.
 */
data class Token(val token: String, val expires: Long)
