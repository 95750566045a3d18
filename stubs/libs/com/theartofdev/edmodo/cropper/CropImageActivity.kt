// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (Android Image Cropper).
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Shows nothing: returns the image it was given (intent data) with RESULT_OK, or RESULT_CANCELED without one, and finishes. */
class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        setResult(if (uri != null) RESULT_OK else RESULT_CANCELED, Intent().setData(uri))
        finish()
    }
}
