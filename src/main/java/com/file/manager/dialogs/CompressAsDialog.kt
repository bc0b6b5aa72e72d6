/*
 * Shows a dialog that asks for an archive name and a target folder, then hands the chosen
 * destination path to the callback without writing anything to disk. The init block fills the name
 * from path and the folder from its parent. A file picker can replace that folder, and the name is
 * checked when OK is pressed. The picker callback and the OK handler share the realPath variable,
 * so the folder picked last is the one used. The other methods are standalone unit-conversion and
 * screenshot helpers that use only their arguments and the activity window.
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
import kotlinx.android.synthetic.main.dialog_compress_as.view.*
import java.io.File

/**
 * The view is inflated once per dialog and read by both the picker listener and the OK handler.
 */
@Suppress("NAME_SHADOWING")
class CompressAsDialog(val activity: BaseSimpleActivity, val path: String, val callback: (destinationPath: String) -> Unit) {
    private val view: View = activity.layoutInflater.inflate(R.layout.dialog_compress_as, null)

    init {
        var name = PathUtils.getFilenameFromPath(path)

        // Only the last extension is stripped, and only from something that is not a directory.
        // For example, "photos.tar.gz" becomes "photos.tar", while a folder named "my.folder"
        // keeps its full name. A path that does not exist is treated as a file here.
        name = if (name.contains('.') && !File(path).isDirectory)
            name.substring(0, name.lastIndexOf("."))
        else
            name

        var realPath = PathUtils.getParentPath(path)

        view.apply {
            file_name.setText(name)
            // The field shows a humanized form of the folder, while realPath keeps the raw path
            // that is later used to build the file.
            file_path.setText(StoragePaths.humanizePath(activity, realPath))

            file_path.setOnClickListener {
                // The checkbox state is read on each click, not once at setup.
                FilePickerDialog(activity, realPath, false, view.showHidden_fcHolder.isChecked, false, true) {
                    file_path.text = StoragePaths.humanizePath(activity, it)
                    realPath = it
                }
            }
        }

        AlertDialog.Builder(activity)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create().apply {
                    FileIntents.setupDialog(activity, view, this, R.string.compress_as) {
                        showKeyboard(view.file_name)
                        // Replacing the positive button's listener keeps the dialog open after any
                        // rejected name; only the success path calls dismiss.
                        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            val filename = view.file_name.value
                            // The checks run in order: empty name, then name validity, then
                            // whether anything with that name already exists in realPath.
                            when {
                                filename.isEmpty() -> activity.toast(R.string.filename_cannot_be_empty)
                                filename.isAValidFilename() -> {
                                    val file = File(realPath, filename)
                                    when {
                                        file.exists() -> activity.toast(R.string.name_taken)
                                        // Nothing is created here: the callback gets the
                                        // destination path for the archive.
                                        else -> {
                                            callback(file.absolutePath)
                                            dismiss()
                                        }
                                    }
                                }
                                else -> activity.toast(R.string.invalid_name)
                            }
                        }
                    }
                }

    }

    fun sp2px(context: Context, spValue: Float): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10sp at scaledDensity 1.75
        // gives 17.5 + 0.5 = 18.
        return (spValue * context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

    // reads the internal status_bar_height dimension via reflection, -1 on failure
    fun getStatusBarHeight(context: Context): Int {
        return try {
            // Looks up the field by name on the internal dimen class. Any failure, such as a
            // missing class, field or resource, is caught and turns into -1.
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
        return (pxValue / context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

    // returns width and height in pixels
    fun getScreenSize(context: Context): IntArray {
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        manager.defaultDisplay.getMetrics(metrics)
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    fun getTitleBarHeight(activity: Activity, context: Context): Int {
        // The content view's top edge marks where app content begins in the window, measured in
        // pixels.
        val contentView = activity.window.findViewById<View>(Window.ID_ANDROID_CONTENT)
        return contentView.top - getStatusBarHeight(context)
    }

    fun snapShotWithoutStatusBar(activity: Activity): Bitmap? {
        val decorView = activity.window.decorView
        // The drawing cache must be enabled and built before drawingCache returns the rendered
        // window. It is destroyed once the bitmap has been created.
        decorView.isDrawingCacheEnabled = true
        decorView.buildDrawingCache()
        val drawingCache = decorView.drawingCache
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        // The top of the visible frame is used as the status bar height, so the crop starts just
        // below it. For example, on a 1080x2400 screen with a frame top of 63, the result is
        // 1080x2337.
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
        // Crops from the origin to the full size given by getScreenSize, so the status bar area is
        // included.
        val bitmap = Bitmap.createBitmap(drawingCache, 0, 0, size[0], size[1])
        decorView.destroyDrawingCache()
        return bitmap
    }

    fun dp2px(context: Context, dpValue: Float): Int {
        // Rounds to the nearest pixel: 10dp at density 2.625 gives 26.25 + 0.5 = 26.75, which
        // truncates to 26.
        return (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun px2dp(context: Context, pxValue: Float): Int {
        // This is the inverse of dp2px with the same rounding: 45px at density 2.0 gives 22.5 +
        // 0.5, so 23.
        return (pxValue / context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
