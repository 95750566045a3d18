package net.zalriza.app.utils

import android.util.Patterns

fun String.isEmailValid(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * 6 to 12 letters or digits, with no spaces or special characters.
 */
fun String.isPasswordValid(): Boolean = matches(Regex("[A-Za-z0-9]{6,12}"))

/**
 * Letters, with spaces between words, and no digits or special characters.
 */
fun String.isNameValid(): Boolean = isNotBlank() && all { it.isLetter() || it == ' ' }
