/*
 * Makes a file or folder with java.io and passes the outcome to a callback. It also asks the user
 * for write access through the document-tree picker and answers the same callback type once the
 * result comes back.
 */
package com.file.manager.shell

import android.app.Activity
import android.content.Intent
import com.same.commons.activities.BaseSimpleActivity
import com.same.commons.extensions.showErrorToast
import java.io.File
import java.io.IOException

/**
 * Creates files and folders outside internal storage, reporting whether it did.
 */
class FileOperator(private val activity: Activity) {

    interface CreateFileCallback {
        fun onComplete(success: Boolean)
    }

    fun create(path: String, isFile: Boolean, callback: CreateFileCallback) {
        val file = File(path)
        val success = try {
            // Both calls return false when the target already exists. mkdirs also creates missing
            // parents, while createNewFile throws IOException when the parent folder is missing,
            // which becomes a toast and false.
            if (isFile) file.createNewFile() else file.mkdirs()
        } catch (e: IOException) {
            activity.showErrorToast(e)
            false
        }
        callback.onComplete(success)
    }
}

const val OPEN_DOCUMENT_TREE = 1001

/**
 * Asks for write access to the SD card's tree and reports whether it was granted.
 */
fun BaseSimpleActivity.requestSafAccess(path: String, callback: FileOperator.CreateFileCallback) {
    // Each request replaces resultCallback, so only the latest request is answered. A cancelled
    // picker, or a result without a tree URI, reports false.
    resultCallback = { resultCode, data ->
        val treeUri = data?.data
        if (resultCode == Activity.RESULT_OK && treeUri != null) {
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // A persistable grant keeps read and write access to the tree across app restarts.
            contentResolver.takePersistableUriPermission(treeUri, flags)
            callback.onComplete(true)
        } else {
            callback.onComplete(false)
        }
    }
    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), OPEN_DOCUMENT_TREE)
}
