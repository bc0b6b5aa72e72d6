/*
 * Gathers Android helpers: config access, conversions between dp, sp and px, calendar fields of
 * dates, screen size and window screenshots, and opening, sharing, setting and hiding files. The
 * file-opening helpers send APK paths, unless a chooser is forced, through a direct ACTION_VIEW
 * intent. Every other path goes through openFile, with a MIME filter picked by getMimeType. The
 * screenshot helpers take their crop bounds from getScreenSize, and getContentTop relies on
 * getStatusBarHeight.
 */
package com.file.manager.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.core.content.FileProvider
import com.file.manager.R
import com.file.manager.shell.AppConfig
import com.same.commons.activities.BaseSimpleActivity
import com.same.commons.extensions.getFilenameFromPath
import com.same.commons.extensions.getParentPath
import com.same.commons.extensions.getUriMimeType
import com.same.commons.extensions.isInternalPath
import com.same.commons.extensions.isSdCardPath
import com.same.commons.extensions.openFile
import com.same.commons.extensions.renameFile
import com.same.commons.extensions.setAsFile
import com.same.commons.extensions.shareFiles
import com.same.commons.extensions.showToast
import com.same.commons.helpers.isNougatPlus
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Each read calls AppConfig.getInstance with applicationContext rather than the receiver itself.
 */
val Context.config: AppConfig
    get() = AppConfig.getInstance(applicationContext)

// Reads the internal status_bar_height dimension through reflection; -1 if unavailable
fun getStatusBarHeight(context: Context): Int {
    // Stays -1 if the class, field or resource lookup throws, and callers such as getContentTop
    // then subtract -1.
    var result = -1
    try {
        val clazz = Class.forName("com.android.internal.R\$dimen")
        // An instance is needed for field.get, and the field value is parsed from its string form
        // into a resource id.
        val obj = clazz.newInstance()
        val field = clazz.getField("status_bar_height")
        val resourceId = Integer.parseInt(field.get(obj).toString())
        result = context.resources.getDimensionPixelSize(resourceId)
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return result
}

fun spToPx(context: Context, spValue: Float): Int {
    val fontScale = context.resources.displayMetrics.scaledDensity
    // Adding 0.5 before truncation rounds non-negative results to the nearest pixel, e.g. 13sp at
    // scale 1.5 gives 19.5 + 0.5 = 20.
    return (spValue * fontScale + 0.5f).toInt()
}

/**
 * A path counts as root only when it is outside config.rootPath, internal storage and the SD card
 * together.
 */
fun Context.isPathOnRoot(path: String) = !path.startsWith(config.rootPath) && !isInternalPath(path) && !isSdCardPath(path)

fun Activity.tryOpenPathIntent(path: String, forceChooser: Boolean, type: Int = 0) {
    // With forceChooser true, even APKs go to openPath instead of this direct intent.
    if (!forceChooser && path.endsWith(".apk", true)) {
        val openIntent = Intent()
        // Nougat and later get a content URI from the FileProvider under this authority; older
        // versions get a file URI.
        val newPath = if (isNougatPlus()) {
            FileProvider.getUriForFile(this, "com.manager.file.pro.provider", File(path))
        } else {
            Uri.fromFile(File(path))
        }
        openIntent.run {
            action = Intent.ACTION_VIEW
            setDataAndType(newPath, getUriMimeType(newPath))
            // Read permission lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // Checking for a handler first shows a toast instead of letting startActivity throw
            // when nothing can open the file.
            if (resolveActivity(packageManager) != null) {
                startActivity(this)
            } else {
                showToast(R.string.no_app_found)
            }
        }
    } else {
        openPath(path, forceChooser, type)
    }
}

fun Activity.sharePaths(paths: ArrayList<String>) = shareFiles(paths, "com.manager.file.pro")

/**
 * The default type 0 maps to an empty MIME string through getMimeType.
 */
fun Activity.openPath(path: String, forceChooser: Boolean, type: Int = 0) =
        openFile(path, forceChooser, "com.manager.file.pro", getMimeType(type))

fun Activity.setAs(path: String) = setAsFile(path, "com.manager.file.pro")

fun BaseSimpleActivity.toggleItemVisibility(oldPath: String, hide: Boolean, callback: ((newPath: String) -> Unit)? = null) {
    val filename = oldPath.getFilenameFromPath()
    // If the name already has the requested state (hiding a dot-name, or unhiding a name without a
    // leading dot), the old path goes straight to the callback.
    if (hide && filename.startsWith('.') || !hide && !filename.startsWith('.')) {
        callback?.invoke(oldPath)
        return
    }

    // Hiding strips dots from both ends and then adds one, e.g. "a.txt." becomes ".a.txt";
    // unhiding drops only the first character, so "..b" becomes ".b".
    val newFilename = if (hide) ".${filename.trim('.')}" else filename.substring(1, filename.length)
    val newPath = "${oldPath.getParentPath()}/$newFilename"
    if (oldPath != newPath) {
        // The callback goes to renameFile's completion lambda with the new path.
        renameFile(oldPath, newPath) {
            callback?.invoke(newPath)
        }
    }
}

fun getCurrentYear(): Int {
    val c = Calendar.getInstance()
    return c.get(Calendar.YEAR)
}

fun getYear(date: Date): Int {
    val c = Calendar.getInstance()
    c.time = date
    return c.get(Calendar.YEAR)
}

fun getMonth(date: Date): Int {
    val c = Calendar.getInstance()
    c.time = date
    // Calendar.MONTH counts from 0, so adding 1 gives 1 for January up to 12 for December.
    return c.get(Calendar.MONTH) + 1
}

fun getDayOfMonth(date: Date): Int {
    val c = Calendar.getInstance()
    c.time = date
    return c.get(Calendar.DAY_OF_MONTH)
}

fun daysBetween(date1: Date, date2: Date): Long {
    val diff = date2.time - date1.time
    // Integer division by 86,400,000 ms truncates toward zero, e.g. 36 hours gives 1 and minus 36
    // hours gives -1; the result is negative when date2 comes before date1.
    return diff / (1000 * 60 * 60 * 24)
}

fun getScreenSize(context: Context): IntArray {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val outMetrics = DisplayMetrics()
    wm.defaultDisplay.getMetrics(outMetrics)
    return intArrayOf(outMetrics.widthPixels, outMetrics.heightPixels)
}

fun getContentTop(activity: Activity, context: Context): Int {
    val contentTop = activity.window.findViewById<View>(android.R.id.content).top
    // If the status bar lookup failed, -1 is subtracted, so the result is the content top plus 1.
    return contentTop - getStatusBarHeight(context)
}

fun takeScreenshotBelowStatusBar(activity: Activity): Bitmap? {
    val view = activity.window.decorView
    view.isDrawingCacheEnabled = true
    view.buildDrawingCache()
    val drawingCache = view.drawingCache

    val frame = Rect()
    activity.window.decorView.getWindowVisibleDisplayFrame(frame)
    // The top of the visible display frame is taken as the status bar height, and the crop runs
    // from that row down to the screen height.
    val statusBarHeight = frame.top
    val screenSize = getScreenSize(activity)
    val bitmap = Bitmap.createBitmap(drawingCache, 0, statusBarHeight, screenSize[0], screenSize[1] - statusBarHeight)
    view.destroyDrawingCache()
    return bitmap
}

fun takeScreenshot(activity: Activity): Bitmap? {
    val view = activity.window.decorView
    view.isDrawingCacheEnabled = true
    view.buildDrawingCache()
    val drawingCache = view.drawingCache

    val screenSize = getScreenSize(activity)
    // The crop bounds come from display metrics, so they must fit inside the drawing cache, or
    // createBitmap throws.
    val bitmap = Bitmap.createBitmap(drawingCache, 0, 0, screenSize[0], screenSize[1])
    view.destroyDrawingCache()
    return bitmap
}

fun dpToPx(context: Context, dpValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    return (dpValue * scale + 0.5f).toInt()
}

fun pxToDp(context: Context, pxValue: Float): Int {
    val density = context.resources.displayMetrics.density
    // This uses the same round-half-up as dpToPx, e.g. 10px at density 3 gives 3.33 + 0.5,
    // truncated to 3.
    return (pxValue / density + 0.5f).toInt()
}

fun pxToSp(context: Context, pxValue: Float): Int {
    // This divides by scaledDensity, so the user's font scale affects the result.
    val density = context.resources.displayMetrics.scaledDensity
    return (pxValue / density + 0.5f).toInt()
}

// Maps a file type code to the MIME filter used when opening a path
private fun getMimeType(type: Int): String {
    return when (type) {
        0 -> ""
        1 -> "text/*"
        2 -> "image/*"
        3 -> "audio/*"
        4 -> "video/*"
        else -> "*/*"
    }
}
