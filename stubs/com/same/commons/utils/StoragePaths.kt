// Stand-in for the commons library (com.same.commons), which no registry serves.
package com.same.commons.utils

import android.content.Context
import com.same.commons.R
import com.same.commons.extensions.isSdCardPath

object StoragePaths {
    // The internal storage root is shown by a short name.
    fun humanizePath(context: Context, path: String): String {
        val internal = ToastUtils.getInternalStoragePath(context)
        return if (path.startsWith(internal)) path.replaceFirst(internal, context.getString(R.string.internal)) else path
    }

    // Only a path on an SD card needs access, until write access to a tree has been granted.
    fun needsSafAccess(context: Context, path: String) =
        context.isSdCardPath(path) && context.contentResolver.persistedUriPermissions.none { it.isWritePermission }
}
