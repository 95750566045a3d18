/*
 * Integer request codes for permissions. Each value is distinct, so a result handler that compares
 * codes can tell the requests apart.
 */
package net.zalriza.app.consts

class PermissionVar {
    companion object {
        const val CAMERA_PERMISSION = 0
        const val STORAGE_READ_PERMISSION = 1
        const val STORAGE_WRITE_PERMISSION = 2
        const val DEVICE_PERMISSION = 4
    }
}
