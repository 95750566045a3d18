/*
 * Two distinct compile-time codes that can serve as branches when a result handler matches on the
 * request code.
 */
package net.zalriza.app.consts

/**
 * Constants for startActivityForResult
 */
class RequestCode {
    companion object {
        const val EXPORT_PHOTO = 1
        const val TAKE_PHOTO = 2
    }
}
