// Stand-in for the commons library (com.same.commons), which no registry serves: Activity extensions.
package com.same.commons.extensions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.FileProvider
import com.same.commons.R
import com.same.commons.activities.BaseSimpleActivity
import java.io.File

fun Activity.hideKeyboard() {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
}

fun Activity.showKeyboard(view: View) {
    view.requestFocus()
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

// A content URI stays as it is; a file URI or a plain path goes through the app's file provider.
private fun Context.getFinalUri(path: String, applicationId: String): Uri {
    val uri = Uri.parse(path)
    return if (uri.scheme == "content") {
        uri
    } else {
        val file = File(if (uri.scheme == "file") uri.path!! else path)
        FileProvider.getUriForFile(this, "$applicationId.provider", file)
    }
}

private fun Activity.launch(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        toast(R.string.no_app_found)
    }
}

fun Activity.openFile(path: String, forceChooser: Boolean, applicationId: String, mimeType: String = "") {
    val uri = getFinalUri(path, applicationId)
    Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType.ifEmpty { getUriMimeType(uri) })
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        launch(if (forceChooser) Intent.createChooser(this, getString(R.string.open_with)) else this)
    }
}

fun Activity.shareFiles(paths: ArrayList<String>, applicationId: String) {
    val uris = paths.map { getFinalUri(it, applicationId) }
    Intent().apply {
        if (uris.size == 1) {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uris.first())
        } else {
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        type = uris.map { getUriMimeType(it) }.distinct().singleOrNull() ?: "*/*"
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        launch(Intent.createChooser(this, getString(R.string.share)))
    }
}

fun Activity.setAsFile(path: String, applicationId: String) {
    val uri = getFinalUri(path, applicationId)
    Intent(Intent.ACTION_ATTACH_DATA).apply {
        setDataAndType(uri, getUriMimeType(uri))
        putExtra("mimeType", type)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        launch(Intent.createChooser(this, getString(R.string.set_as)))
    }
}

fun BaseSimpleActivity.renameFile(oldPath: String, newPath: String, callback: () -> Unit) {
    if (File(oldPath).renameTo(File(newPath))) {
        callback()
    } else {
        toast(R.string.unknown_error_occurred)
    }
}
