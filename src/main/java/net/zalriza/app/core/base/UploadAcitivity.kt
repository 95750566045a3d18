/*
 * Lets a subclass activity get an image from the camera or the shared photo gallery and receive it
 * through onImportFile. A bottom sheet action leads to a permission check. Permissions that are
 * already held, or granted later in onRequestPermissionsResult, go through onPermissionGranted,
 * which picks from the gallery or, for the camera, first secures write access and then starts
 * capture into a file provider Uri. onActivityResult routes successful results by request code:
 * gallery picks go straight to onImportFile, while camera shots pass through the cropper first.
 */
package net.zalriza.app.core.base

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.zalriza.app.core.BottomSheetAction
import net.zalriza.app.core.BottomSheetDelegate
import net.zalriza.app.core.BottomSheetSpec
import net.zalriza.app.core.DialogManager
import net.zalriza.app.utils.FilePath

/**
 * Abstract class for uploading an image.
 */
abstract class UploadAcitivity : BaseActivity(), BottomSheetDelegate {

    /**
     * Request codes for the camera and the storage picker.
     */
    private companion object {
        /**
         * These codes serve as both permission request codes and activity result codes, and must
         * stay distinct from the cropper's CROP_IMAGE_ACTIVITY_REQUEST_CODE, which
         * onActivityResult also matches.
         */
        const val CODE_CAMERA: Int = 11
        const val CODE_STORAGE: Int = 12
    }

    /**
     * Set by openCamera; onCameraImportResult ignores the result Intent and crops the image behind
     * this Uri instead.
     */
    private var cameraPhotoUri: Uri? = null

    /**
     * Opaque protocl definitions for bottom sheet actions.
     */
    enum class Actions(override val title: String) : BottomSheetAction {
        TAKE_PHOTO("Take Photo"),
        SELECT_PHOTO("Photo Library"),
        DELETE("Delete"),
        MARK_AS_PROFILE("Mark as Profile Picture");

        /**
         * The tag is the constant's name, such as TAKE_PHOTO, not its display title; performAction
         * compares against it.
         */
        override val tag: String get() = toString()
    }

    /**
     * Request a file from storage.
     */
    fun requestStorageFile() {
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, CODE_STORAGE)
    }

    /**
     * Request the camera.
     */
    fun requestCamera() {
        requestPermission(Manifest.permission.CAMERA, CODE_CAMERA)
    }

    /**
     * Return the mimetime of an Uri.
     * @param uri The uri.
     */
    fun getMimeType(uri: Uri): String? {
        // Null when the resolver knows no type for the Uri.
        return contentResolver.getType(uri)
    }

    /******************************************************************************************************
     *                                        Public methods
     ****************************************************************************************************/

    fun createFileFromUri(uri: Uri): File? {
        // Null when FilePath finds no local path for the Uri.
        val path = FilePath.getPath(this, uri)
        return path?.let { File(it) }
    }

    //region Photo Actions

    /**
     * Show a bottom sheet to take or select a photo.
     */
    fun showPhotoDialog() {
        val actions = arrayOf<BottomSheetAction>(Actions.TAKE_PHOTO, Actions.SELECT_PHOTO)

        DialogManager.shared.showModalBottomSheet(this, BottomSheetSpec(this, actions))
    }

    override fun performAction(action: String) {
        // Other tags, such as DELETE or MARK_AS_PROFILE, are ignored here.
        if (action == Actions.TAKE_PHOTO.tag) {
            requestCamera()
        } else if (action == Actions.SELECT_PHOTO.tag) {
            requestStorageFile()
        }
    }

    //endregion

    /******************************************************************************************************
     *                                        Private methods
     ****************************************************************************************************/

    /**
     * Pick an image from the gallery.
     */
    private fun pickInternal(requestCode: Int) {
        startActivityForResult(Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            requestCode
        )
    }

    private fun openCamera(requestCode: Int) {
        val file = createImageFile()
        // The authority must match a FileProvider the app declares under its package name plus
        // .fileprovider, or getUriForFile throws.
        cameraPhotoUri = FileProvider.getUriForFile(this,
            applicationContext.packageName + ".fileprovider", file)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // EXTRA_OUTPUT makes the camera save the full image into the file behind this Uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)

        startActivityForResult(intent, requestCode)
    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // createTempFile adds a unique number after this prefix, giving
        // IMG_yyyyMMdd_HHmmss_<number>.jpg, so two shots in one second do not collide.
        val imageFileName = "IMG_${timeStamp}_"
        // If this is null, createTempFile falls back to the system temp directory.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        )
    }

    private fun onStorageImportResult(data: Intent?) {
        val uri = data?.data
        // A result without a data Uri is dropped.
        uri?.let {
            onImportFile(uri)
        }
    }

    private fun onCropResult(data: Intent?) {
        data?.let { intent ->
            val result = CropImage.getActivityResult(intent)
            onImportFile(result.uri)
        }
    }

    private fun onCameraImportResult() {
        cameraPhotoUri?.let {
            // The cropper's result returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE and reaches
            // onImportFile through onCropResult.
            CropImage.activity(it).start(this)
        }
    }


    /**
     * Receives the final image: the picked gallery Uri or the cropped camera image Uri.
     */
    abstract fun onImportFile(uri: Uri)

    //region Permissions

    private fun requestPermission(permission: String, requestCode: Int) {
        // A permission that is already held skips the system dialog, and the flow continues at
        // once.
        if (hasPermission(permission)) {
            onPermissionGranted(requestCode, permission)
        }
        else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun onPermissionGranted(requestCode: Int, permission: String) {
        when (permission) {
            Manifest.permission.READ_EXTERNAL_STORAGE ->
                pickInternal(CODE_STORAGE)
            // Camera access alone is not enough: write access is requested next under the same
            // request code, and only its grant opens the camera.
            Manifest.permission.CAMERA ->
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode)
            Manifest.permission.WRITE_EXTERNAL_STORAGE ->
                openCamera(CODE_CAMERA)
        }
    }

    //endregion

    //region Override methods

    /**
     * Override parent methods.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                CODE_STORAGE -> {
                    onStorageImportResult(data)
                }
                CODE_CAMERA -> {
                    onCameraImportResult()
                }
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    onCropResult(data)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry is checked, since each request asks for one permission; a denial or
        // an empty result ends the flow.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode, permissions.first())
        }
    }



    //endregion
}
