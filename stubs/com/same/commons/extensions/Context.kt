// Stand-in for the commons library (com.same.commons), which no registry serves: Context extensions.
package com.same.commons.extensions

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.same.commons.R
import com.same.commons.utils.ToastUtils
import java.io.File

fun Context.toast(id: Int, length: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, id, length).show()

fun Context.showToast(id: Int) = toast(id)

fun Context.showErrorToast(exception: Exception) =
    Toast.makeText(this, getString(R.string.an_error_occurred, exception.toString()), Toast.LENGTH_LONG).show()

fun Context.getHighlightColor() = Color.YELLOW

fun Context.getPathFromUri(uri: Uri): String? {
    if (uri.scheme == "file") {
        return uri.path
    }
    return try {
        contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    } catch (e: Exception) {
        null
    }
}

fun Context.getUriMimeType(uri: Uri): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(uri.path.orEmpty()).extension.lowercase())
        ?: contentResolver.getType(uri) ?: "*/*"

fun Context.isInternalPath(path: String) = path.startsWith(ToastUtils.getInternalStoragePath(this))

// The SD card's root: the part before /Android of the second external files folder, if any.
val Context.sdCardPath: String
    get() = getExternalFilesDirs(null).drop(1).firstOrNull { it != null }?.absolutePath?.substringBefore("/Android") ?: ""

fun Context.isSdCardPath(path: String) = sdCardPath.isNotEmpty() && path.startsWith(sdCardPath)
