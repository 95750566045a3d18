package net.zalriza.app.core

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import net.zalriza.app.consts.PermissionVar
import net.zalriza.app.consts.RequestCode

/**
 * Wrapper class for permissions request - only works with Activity
 */
class PermissionsManager(val activity: Activity) {

  companion object {
    fun getInstance(activity: Activity) = PermissionsManager(activity)
  }

  /**
   * True from Android 6.0 (API 23) upward, where permissions must be requested at runtime.
   */
  fun checkVersion() = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1

  fun requestCameraActivity() {
    // This flag is true when the camera permission is currently denied, so the first branch asks
    // for it.
    val isDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED

    if(isDenied) {
      //Request permission
      if(checkVersion())
        // On API 22 and below a denied permission is not requested here and nothing is started.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), PermissionVar.CAMERA_PERMISSION)
    } else
      this.startCameraActivity()
  }

  /**
   * Only asks for the camera permission when it is denied; it never opens the camera itself.
   */
  fun requestCameraPermission() {
    val isDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED

    if(isDenied) {
      //Request permission
      ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), PermissionVar.CAMERA_PERMISSION)
    }
  }

  fun requestReadStorage() {
    val isDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
    if(isDenied) {
      //Request permission
      if(checkVersion())
        // Request code 1 is also the code startStorageActivity uses for its own activity result.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PermissionVar.STORAGE_READ_PERMISSION)
    } else
      this.startStorageActivity()
  }

  fun requestWriteStorage() {
    val isDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED

    if(isDenied) {
      //Request permission
      checkVersion()
      // The request goes out on every API level because the checkVersion result is not used.
      ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PermissionVar.STORAGE_WRITE_PERMISSION)
    } else
      this.startStorageActivity()
  }

  fun requestPhoneStatePermission(): Boolean {
    // Returns the state before asking, so a first call returns false even if the user then grants
    // it.
    val hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    if (!hasPermission)
      // The result of this request reaches the activity with request code 4.
      ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), PermissionVar.DEVICE_PERMISSION)
    return hasPermission
  }

  fun startCameraActivity() {
    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // Does nothing when no app on the device can handle image capture.
    if (cameraIntent.resolveActivity(activity.packageManager) != null)
      activity.startActivityForResult(cameraIntent, RequestCode.TAKE_PHOTO)
  }

  fun startStorageActivity() {
    // Picks from the media store of the shared (external) storage, where the user's photos are.
    val chooseIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    activity.startActivityForResult(chooseIntent, RequestCode.EXPORT_PHOTO)
  }

  /**
   * Returns an empty string when READ_PHONE_STATE has not been granted or no id can be read.
   */
  fun getDeviceId(): String {
    var deviceId = ""
    val permissionGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

    if (permissionGranted) {
      val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      // API 26 and up read the IMEI; older versions use the deprecated deviceId getter.
      // Without a modem the getters give null, and from Android 10 they throw even with the
      // permission; both leave the empty string.
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          deviceId = telephonyManager.imei ?: ""
        else
          @Suppress("DEPRECATION")
          deviceId = telephonyManager.deviceId ?: ""
      } catch (e: SecurityException) {
      }
    }

    return deviceId
  }
}
