/*
 * Shows a dialog that lets the user choose a folder, name and extension for saving, then passes
 * the chosen path to callback. The init block splits path into folder, name and extension. When
 * path is empty, it falls back to a default .txt file in internal storage. The picker callback and
 * the OK handler share realPath, so the folder picked last is the one used. If nothing was
 * changed, the original path is returned as it was. Otherwise an empty file is created first and
 * its absolute path is returned. The other methods are standalone unit and screenshot helpers.
 */
package com.file.manager.dialogs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.file.manager.R
import com.same.commons.activities.BaseSimpleActivity
import com.same.commons.extensions.isAValidFilename
import com.same.commons.extensions.showKeyboard
import com.same.commons.extensions.toast
import com.same.commons.extensions.value
import com.same.commons.utils.FileIntents
import com.same.commons.utils.PathUtils
import com.same.commons.utils.StoragePaths
import com.same.commons.utils.ToastUtils
import kotlinx.android.synthetic.main.dialog_save_as.view.*
import java.io.File
import java.io.IOException

/**
 * path is a var so that init can replace an empty value with the default before splitting it.
 */
class SaveAsDialog(val activity: BaseSimpleActivity, var path: String, val callback: (savePath: String) -> Unit) {
    init {
        if (path.isEmpty()) {
            path = "${ToastUtils.getInternalStoragePath(activity)}/${ToastUtils.getDefaultFileName(activity)}.txt"
        }

        var realPath = PathUtils.getParentPath(path)
        var name = PathUtils.getFilenameFromPath(path)
        // Only a dot after the first character splits off an extension. For example, "notes.txt"
        // gives the name "notes" and the extension "txt", while ".bashrc" (dot at index 0) stays
        // whole with an empty extension.
        val dotAt = name.lastIndexOf(".")
        var extension = ""
        if (dotAt > 0) {
            extension = name.substring(dotAt + 1)
            name = name.substring(0, dotAt)
        }

        // Keeps the name as it was filled in, so the OK handler can tell whether the user edited
        // it.
        val fullName = name

        val view = activity.layoutInflater.inflate(R.layout.dialog_save_as, null).apply {
            save_as_path.setText(StoragePaths.humanizePath(activity, realPath))
            // When there is no extension, the extension field is left untouched.
            if (dotAt > 0) {
                save_as_extension.setText(extension)
            }
            save_as_name.setText(name)


            save_as_path.setOnClickListener {
                // The checkbox state is read on each click. The picked folder updates both the
                // displayed text and realPath.
                FilePickerDialog(activity, realPath, false, showHidden_fsHolder.isChecked, false, true) {
                    save_as_path.text = StoragePaths.humanizePath(activity, it)
                    realPath = it
                }
            }
        }

        AlertDialog.Builder(activity)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create().apply {
                    FileIntents.setupDialog(activity, view, this, R.string.save_as) {
                        showKeyboard(view.save_as_name)
                        // Setting this listener directly keeps the dialog open after a rejected or
                        // taken name; only the two success paths dismiss it.
                        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            val newName = view.save_as_name.value
                            val newExtension = view.save_as_extension.value
                            // Only the name is checked for validity; the extension is used exactly
                            // as typed.
                            if (newName.isAValidFilename()) {
                                // If the name, extension and folder are all unchanged, the
                                // original path is returned without checking whether it exists and
                                // without creating anything.
                                if (newName == fullName && newExtension == extension && realPath == PathUtils.getParentPath(path)) {
                                    dismiss()
                                    callback(path)
                                } else {
                                    // The name is built as "name.extension", or the bare name
                                    // when the extension is empty.
                                    val newFile = File(realPath, if (newExtension.isEmpty()) newName else "$newName.$newExtension")
                                    when {
                                        newFile.exists() -> activity.toast(R.string.name_taken)
                                        // The file is created empty before the callback, so the
                                        // callback always receives an existing file. A folder that
                                        // can't be written to shows the error toast.
                                        (try { newFile.createNewFile() } catch (e: IOException) { false }) -> {
                                            dismiss()
                                            callback(newFile.absolutePath)
                                        }

                                        else -> activity.toast(R.string.unknown_error_occurred)
                                    }
                                }
                            } else {
                                activity.toast(R.string.invalid_name)
                            }
                        }
                    }
                }
    }

    /**
     * Rounds to the nearest pixel: 16sp at scaledDensity 1.5 gives 24.5, which truncates to 24.
     */
    fun sp2px(context: Context, spValue: Float): Int {
        return (spValue * context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

    // reads the internal status_bar_height dimension via reflection, -1 on failure
    fun getStatusBarHeight(context: Context): Int {
        return try {
            // Looks up the field by reflection on the internal dimen class. Any exception is
            // logged and gives -1.
            val clazz = Class.forName("com.android.internal.R\$dimen")
            val obj = clazz.newInstance()
            val resourceId = Integer.parseInt(clazz.getField("status_bar_height").get(obj).toString())
            context.resources.getDimensionPixelSize(resourceId)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    fun px2sp(context: Context, pxValue: Float): Int {
        // This is the reverse of sp2px: 35px at 2.0 gives 17.5 + 0.5, so 18.
        return (pxValue / context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

    // returns width and height in pixels
    fun getScreenSize(context: Context): IntArray {
        // Uses the default display's metrics, so both values are raw pixels for that display.
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        manager.defaultDisplay.getMetrics(metrics)
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    fun getTitleBarHeight(activity: Activity, context: Context): Int {
        val contentView = activity.window.findViewById<View>(Window.ID_ANDROID_CONTENT)
        // Subtracts the status bar height from getStatusBarHeight from the content view's top
        // edge.
        return contentView.top - getStatusBarHeight(context)
    }

    fun snapShotWithoutStatusBar(activity: Activity): Bitmap? {
        val decorView = activity.window.decorView
        decorView.isDrawingCacheEnabled = true
        // The cache must be enabled and built before drawingCache is read. It is destroyed once
        // the bitmap exists.
        decorView.buildDrawingCache()
        val drawingCache = decorView.drawingCache
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        // The top of the visible frame stands in for the status bar height, so the crop skips that
        // many rows from the top.
        val statusBarHeight = frame.top
        val size = getScreenSize(activity)
        val bitmap = Bitmap.createBitmap(drawingCache, 0, statusBarHeight, size[0], size[1] - statusBarHeight)
        decorView.destroyDrawingCache()
        return bitmap
    }

    fun snapShotWithStatusBar(activity: Activity): Bitmap? {
        val decorView = activity.window.decorView
        decorView.isDrawingCacheEnabled = true
        decorView.buildDrawingCache()
        val drawingCache = decorView.drawingCache
        val size = getScreenSize(activity)
        // Crops the full screen size from the origin, so the status bar is included.
        val bitmap = Bitmap.createBitmap(drawingCache, 0, 0, size[0], size[1])
        decorView.destroyDrawingCache()
        return bitmap
    }

    fun dp2px(context: Context, dpValue: Float): Int {
        // Rounds to the nearest pixel: 10dp at density 3.0 gives 30.5, which truncates to 30.
        return (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun px2dp(context: Context, pxValue: Float): Int {
        // Reverses dp2px with the same rounding: 100px at density 2.75 gives 36.36 + 0.5, so 36.
        return (pxValue / context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
