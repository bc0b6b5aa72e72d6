/*
 * Walks the file tree with one AlertDialog per folder. showFolder lists currPath; picking a folder
 * sets currPath and calls showFolder again, so currPath is the only state carried from one dialog
 * to the next. The callback fires with a picked file or, on OK, with the folder on screen.
 */
package com.file.manager.dialogs

import android.app.AlertDialog
import com.file.manager.R
import com.same.commons.activities.BaseSimpleActivity
import java.io.File

/**
 * Browses the folders (and files when pickFile) below currPath, dot entries only when showHidden.
 * An entry opens that folder, ".." goes up, and OK returns the folder shown. This plain list has
 * no floating button and no show-hidden button, so showFab and canAddShowHiddenButton change nothing.
 */
class FilePickerDialog(
    val activity: BaseSimpleActivity,
    var currPath: String,
    val pickFile: Boolean,
    val showHidden: Boolean,
    showFab: Boolean,
    canAddShowHiddenButton: Boolean,
    val callback: (pickedPath: String) -> Unit
) {
    init {
        showFolder()
    }

    private fun showFolder() {
        // listFiles gives null for a missing or unreadable folder, which then shows as a list
        // holding only "..". Names sort case-insensitively.
        val children = (File(currPath).listFiles() ?: arrayOf())
            .filter { (pickFile || it.isDirectory) && (showHidden || !it.name.startsWith('.')) }
            .sortedBy { it.name.lowercase() }
        val names = arrayOf("..") + children.map { it.name }
        AlertDialog.Builder(activity)
            .setTitle(currPath)
            .setItems(names) { _, which ->
                val picked = if (which == 0) File(currPath).parentFile ?: File(currPath) else children[which - 1]
                if (picked.isDirectory) {
                    currPath = picked.absolutePath
                    showFolder()
                } else {
                    callback(picked.absolutePath)
                }
            }
            .setPositiveButton(R.string.ok) { _, _ -> callback(currPath) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
