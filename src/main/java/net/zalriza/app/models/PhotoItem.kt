/*
 * Tracks one photo's id, PhotoType, optional Uri and loading state.
 */
package net.zalriza.app.models

import android.net.Uri

data class PhotoItem(var id: Int = -1, var type: PhotoType = PhotoType.manSmall, var uri: Uri? = null,var isLoading:Boolean = false)
