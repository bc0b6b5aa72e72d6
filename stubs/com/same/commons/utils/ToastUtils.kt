// Stand-in for the commons library (com.same.commons), which no registry serves.
package com.same.commons.utils

import android.content.Context
import android.os.Environment
import com.same.commons.extensions.showErrorToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ToastUtils {
    fun getInternalStoragePath(context: Context): String = Environment.getExternalStorageDirectory().absolutePath.trimEnd('/')

    fun getDefaultFileName(context: Context) = "file_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    fun showErrorToast(context: Context, exception: Exception) = context.showErrorToast(exception)
}
