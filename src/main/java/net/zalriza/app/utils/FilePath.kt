package net.zalriza.app.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object FilePath {

    /**
     * The file path of a file or content Uri. Content that has no file of its own (a file
     * provider's, for example) is copied into the cache first. Null when it cannot be read.
     */
    fun getPath(context: Context, uri: Uri): String? {
        // A file Uri already holds its path.
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        val resolver = context.contentResolver
        // A failing query, for example over a column the provider lacks, is swallowed and falls
        // through to the copy.
        runCatching {
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                val column = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                // No row, or a null DATA value, also falls through to the copy.
                if (column >= 0 && it.moveToFirst() && it.getString(column) != null) return it.getString(column)
            }
        }
        // The copy is named after the Uri's last segment, so a later file of the same name
        // overwrites it. Without a segment there is no copy, and the result is null.
        val file = File(context.cacheDir, uri.lastPathSegment?.substringAfterLast('/') ?: return null)
        return runCatching {
            // A null stream throws here and is caught, so the result is null.
            resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.path
        }.getOrNull()
    }

    /**
     * The case of the extension is ignored and the content is not looked at.
     */
    fun isFilePngOrJPG(file: File): Boolean = file.extension.lowercase() in listOf("png", "jpg", "jpeg")
}
