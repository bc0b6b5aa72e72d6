/*
 * Shows a dialog that creates a new empty folder or file inside path, using the name the user
 * types, and reports the outcome through callback. The OK handler checks the name, joins it to
 * path, and calls createFolder or createFile depending on the radio group. Each of those takes one
 * of three routes: a SAF access request when StoragePaths says the path needs it, direct java.io
 * calls for paths under internal storage, or FileOperator for everything else. Every success route
 * goes through dismissDialog, which closes the dialog and reports true. The other methods are
 * standalone date, unit and screenshot helpers.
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
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.file.manager.R
import com.file.manager.shell.FileOperator
import com.file.manager.shell.requestSafAccess
import com.same.commons.activities.BaseSimpleActivity
import com.same.commons.extensions.isAValidFilename
import com.same.commons.extensions.showKeyboard
import com.same.commons.extensions.toast
import com.same.commons.extensions.value
import com.same.commons.utils.FileIntents
import com.same.commons.utils.StoragePaths
import com.same.commons.utils.ToastUtils
import kotlinx.android.synthetic.main.dialog_create_new.view.*
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date

class CreateNewDialog(val activity: BaseSimpleActivity, val path: String, val callback: (wasSuccess: Boolean) -> Unit) {
    /**
     * Inflated once and read again by the OK handler, which takes the name field and the radio
     * group from it.
     */
    private val view: View = activity.layoutInflater.inflate(R.layout.dialog_create_new, null)

    init {
        AlertDialog.Builder(activity)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create().apply {
                    FileIntents.setupDialog(activity, view, this, R.string.create_new) {
                        showKeyboard(view.new_item_name)
                        // Overriding the positive button here keeps the dialog open when a check
                        // fails, because each early return skips any dismiss.
                        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            val name = view.new_item_name.value
                            // An empty name is rejected before the validity check, so it gets its
                            // own message.
                            if (name.isEmpty()) {
                                activity.toast(R.string.empty_name)
                                return@setOnClickListener
                            }

                            if (!name.isAValidFilename()) {
                                activity.toast(R.string.invalid_name)
                                return@setOnClickListener
                            }

                            // The name is joined to path with "/" as typed.
                            val newPath = "$path/$name"
                            // Only an exact match on the folder button creates a folder. Any other
                            // selection, including no selection at all, creates a file.
                            if (view.findViewById<RadioGroup>(R.id.radio_group).checkedRadioButtonId == R.id.create_new_folder) {
                                createFolder(newPath, this, callback)
                            } else {
                                createFile(newPath, this, callback)
                            }
                        }
                    }
                }
    }

    private fun createFolder(path: String, alertDialog: AlertDialog, callback: (wasSuccess: Boolean) -> Unit) {
        when {
            // The SAF branch is checked first, so a path that needs SAF access never reaches the
            // direct java.io branch, even if it starts with the internal storage path. A true
            // result closes the dialog and reports success through dismissDialog.
            StoragePaths.needsSafAccess(activity, path) -> activity.requestSafAccess(path, object : FileOperator.CreateFileCallback {
                override fun onComplete(success: Boolean) {
                    if (success) {
                        dismissDialog(alertDialog)
                    } else {
                        callback(false)
                    }
                }
            })
            // The prefix match ignores case. Because mkdirs also creates any missing parent
            // folders, a nested name works here, and only a true result dismisses the dialog.
            path.startsWith(ToastUtils.getInternalStoragePath(activity), true) -> {
                if (File(path).mkdirs()) {
                    dismissDialog(alertDialog)
                }
            }
            else -> {
                // All remaining paths go through FileOperator. createFolder passes false as the
                // second argument and createFile passes true; that is the only difference between
                // the two calls.
                val fileOperator = FileOperator(activity)
                fileOperator.create(path, false, object : FileOperator.CreateFileCallback {
                    override fun onComplete(success: Boolean) {
                        if (success) {
                            dismissDialog(alertDialog)
                        } else {
                            callback(false)
                        }
                    }
                })
            }
        }
    }

    private fun createFile(path: String, alertDialog: AlertDialog, callback: (wasSuccess: Boolean) -> Unit) {
        // The try wraps the whole when, so an IOException raised in any branch shows an error
        // toast and reports false.
        try {
            when {
                StoragePaths.needsSafAccess(activity, path) -> activity.requestSafAccess(path, object : FileOperator.CreateFileCallback {
                    override fun onComplete(success: Boolean) {
                        if (success) {
                            dismissDialog(alertDialog)
                        } else {
                            callback(false)
                        }
                    }
                })
                path.startsWith(ToastUtils.getInternalStoragePath(activity), true) -> {
                    // createNewFile returns false without throwing when the name already exists;
                    // in that case the dialog stays open and the callback is not called.
                    if (File(path).createNewFile()) {
                        dismissDialog(alertDialog)
                    }
                }
                else -> {
                    val fileOperator = FileOperator(activity)
                    fileOperator.create(path, true, object : FileOperator.CreateFileCallback {
                        override fun onComplete(success: Boolean) {
                            if (success) {
                                dismissDialog(alertDialog)
                            } else {
                                callback(false)
                            }
                        }
                    })
                }
            }
        } catch (e: IOException) {
            ToastUtils.showErrorToast(activity, e)
            callback(false)
        }
    }

    private fun dismissDialog(alertDialog: AlertDialog) {
        // Closes the dialog before calling callback(true), so the caller runs with the dialog
        // already gone. This uses the constructor's callback, which is the same one passed to
        // createFolder and createFile.
        alertDialog.dismiss()
        callback(true)
    }

    fun getCurrentYear(): Int {
        // Calendar.getInstance uses the default time zone and locale, so the year can differ near
        // New Year depending on the device zone.
        return Calendar.getInstance().get(Calendar.YEAR)
    }

    fun getYear(date: Date): Int {
        val calendar = Calendar.getInstance()
        // Each call creates a new Calendar set to the given instant, so calls share no state.
        calendar.time = date
        return calendar.get(Calendar.YEAR)
    }

    fun sp2px(context: Context, spValue: Float): Int {
        // Rounds to the nearest pixel: 12sp at scaledDensity 3.0 gives 36.5, which truncates to
        // 36.
        return (spValue * context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

    fun px2sp(context: Context, pxValue: Float): Int {
        // This is the inverse of sp2px with the same round-half-up: 50px at 3.0 gives 16.67 + 0.5,
        // so 17.
        return (pxValue / context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

    // reads the internal status_bar_height dimension via reflection, -1 on failure
    fun getStatusBarHeight(context: Context): Int {
        return try {
            // Uses reflection on the internal dimen class. A missing class, field or resource is
            // caught, logged, and turned into -1.
            val clazz = Class.forName("com.android.internal.R\$dimen")
            val obj = clazz.newInstance()
            val resourceId = Integer.parseInt(clazz.getField("status_bar_height").get(obj).toString())
            context.resources.getDimensionPixelSize(resourceId)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    // returns width and height in pixels
    fun getScreenSize(context: Context): IntArray {
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        manager.defaultDisplay.getMetrics(metrics)
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    fun getTitleBarHeight(activity: Activity, context: Context): Int {
        val contentView = activity.window.findViewById<View>(Window.ID_ANDROID_CONTENT)
        // Gives the distance in pixels from the status bar height up to the content view's top
        // edge.
        return contentView.top - getStatusBarHeight(context)
    }

    // month is 1-based
    fun getMonth(date: Date): Int {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Calendar.MONTH counts from 0, so adding 1 maps January to 1 and December to 12.
        return calendar.get(Calendar.MONTH) + 1
    }

    fun getDay(date: Date): Int {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Returns the day of the month, starting at 1, read in the default time zone.
        return calendar.get(Calendar.DAY_OF_MONTH)
    }

    fun snapShotWithoutStatusBar(activity: Activity): Bitmap? {
        val decorView = activity.window.decorView
        decorView.isDrawingCacheEnabled = true
        decorView.buildDrawingCache()
        val drawingCache = decorView.drawingCache
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        // The top of the visible frame is used as the status bar height, and the crop height is
        // the screen height minus that value.
        val statusBarHeight = frame.top
        val size = getScreenSize(activity)
        val bitmap = Bitmap.createBitmap(drawingCache, 0, statusBarHeight, size[0], size[1] - statusBarHeight)
        decorView.destroyDrawingCache()
        return bitmap
    }

    // whole days between the two dates (86400000 ms per day)
    fun getGapDays(date1: Date, date2: Date): Long {
        // Integer division truncates toward zero. For example, 36 hours gives 1, and a date2
        // earlier than date1 gives a negative count.
        return (date2.time - date1.time) / 86400000
    }

    fun snapShotWithStatusBar(activity: Activity): Bitmap? {
        val decorView = activity.window.decorView
        // The cache must be enabled and built before drawingCache is read. It is destroyed after
        // the bitmap is made.
        decorView.isDrawingCacheEnabled = true
        decorView.buildDrawingCache()
        val drawingCache = decorView.drawingCache
        val size = getScreenSize(activity)
        val bitmap = Bitmap.createBitmap(drawingCache, 0, 0, size[0], size[1])
        decorView.destroyDrawingCache()
        return bitmap
    }

    fun dp2px(context: Context, dpValue: Float): Int {
        // Rounds to the nearest pixel: 8dp at density 1.5 gives 12.5, which truncates to 12.
        return (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun px2dp(context: Context, pxValue: Float): Int {
        // Uses the same rounding in reverse: 30px at density 1.5 gives 20 + 0.5, so 20.
        return (pxValue / context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
