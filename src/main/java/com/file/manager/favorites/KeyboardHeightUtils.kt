/*
 * Detects the soft keyboard by comparing the visible window height with the root view height on
 * each layout pass, and reports the result to a KeyboardHeightListener. The constructor registers
 * a layout listener on the first child of the activity's content frame. Each pass runs
 * possiblyResizeChildOfContent, which acts only when the visible height differs from the one
 * stored in usableHeightPrevious. removeKeyboardHeightListener detaches that same listener
 * instance. The class also has toast helpers that post runnables to the UI thread, through the
 * activity when there is one or through a main-looper Handler otherwise.
 */
package com.file.manager.favorites

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.Toast
import com.file.manager.activities.KeyBoardHeightUtils.ContextToastMessageRunnable
import com.file.manager.activities.KeyBoardHeightUtils.ContextToastResRunnable
import com.file.manager.activities.KeyBoardHeightUtils.ToastMessageRunnable
import com.file.manager.activities.KeyBoardHeightUtils.ToastResRunnable
import java.text.MessageFormat

class KeyboardHeightUtils(activity: Activity, private val keyboardListener: KeyboardHeightListener) {

    /**
     * The content frame must be a FrameLayout with at least one child, or construction fails on
     * the cast or on the null child.
     */
    private val childOfContent: View = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)
    /**
     * One instance is kept so that removal passes the same object that was added.
     */
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener =
        KeyboardGlobalLayoutListener(this)
    /**
     * Starting at 0 makes the first nonzero measurement count as a change, so the listener gets an
     * initial shown or hidden call.
     */
    private var usableHeightPrevious: Int = 0

    init {
        childOfContent.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        // Setting a click listener also makes the frame clickable, so taps on it are consumed here
        // and do nothing.
        activity.findViewById<FrameLayout>(android.R.id.content).setOnClickListener(LayoutClickListener)
    }

    private object LayoutClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            // Consumes clicks on the content frame
        }
    }

    private fun computeUsableHeight(): Int {
        // Height of the window area still visible, so it shrinks when the keyboard covers part of
        // the window.
        return Rect().also { childOfContent.getWindowVisibleDisplayFrame(it) }.run { bottom - top }
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow: Int = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val usableHeightSansKeyboard: Int = childOfContent.rootView.height
            val heightDifference: Int = usableHeightSansKeyboard - usableHeightNow
            // More than a quarter of the root hidden counts as a keyboard. With root 2000 and
            // visible 1100 the difference is 900, which is over 500, so shown gets 1100. With
            // visible 1900 the difference is 100, so hidden gets 2000.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                keyboardListener.onKeyboardShown(usableHeightSansKeyboard - heightDifference, childOfContent)
            } else {
                keyboardListener.onKeyboardHidden(usableHeightSansKeyboard, childOfContent)
            }
            // The relayout this requests fires this method again, but the height is then unchanged
            // and nothing is reported.
            childOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }

    /**
     * Shown receives the visible height, and hidden receives the full root height.
     */
    interface KeyboardHeightListener {
        fun onKeyboardShown(height: Int, view: View?)
        fun onKeyboardHidden(height: Int, view: View?)
    }

    /**
     * A null activity is ignored, and the runnable gets the application context.
     */
    private fun showToastResource(activity: Activity?, resourceId: Int, length: Int) {
        if (activity == null) {
            return
        }
        activity.application.let { activity.runOnUiThread(ToastResRunnable(it, resourceId, length)) }
    }

    private fun showToastMessage(activity: Activity?, message: String?, length: Int) {
        if (activity == null) {
            return
        }
        // A null or empty message shows nothing.
        if (TextUtils.isEmpty(message)) {
            return
        }
        activity.application.let { activity.runOnUiThread(ToastMessageRunnable(it, message, length)) }
    }

    fun showShort(activity: Activity, resourceId: Int) {
        showToastResource(activity, resourceId, Toast.LENGTH_SHORT)
    }

    fun showShort(activity: Activity, message: String) {
        showToastMessage(activity, message, Toast.LENGTH_SHORT)
    }

    fun showLong(activity: Activity, resourceId: Int) {
        showToastResource(activity, resourceId, Toast.LENGTH_LONG)
    }

    fun showLong(activity: Activity, message: String) {
        showToastMessage(activity, message, Toast.LENGTH_LONG)
    }

    fun showToast(context: Context, resourceId: Int, length: Int) {
        // A context that is not an Activity posts the toast to the main thread.
        val runnable = ContextToastResRunnable(context, resourceId, length)
        (context as? Activity)?.runOnUiThread(runnable) ?: Handler(Looper.getMainLooper()).post(runnable)
    }

    fun showToast(context: Context, message: String, length: Int) {
        val runnable = ContextToastMessageRunnable(context, message, length)
        (context as? Activity)?.runOnUiThread(runnable) ?: Handler(Looper.getMainLooper()).post(runnable)
    }

    fun showLong(context: Context, message: String) {
        showToast(context, message, Toast.LENGTH_LONG)
    }

    @SuppressLint("ObsoleteSdkInt")
    fun removeKeyboardHeightListener() {
        // Below API 16 only the older removal method exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            childOfContent.viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener)
        } else {
            childOfContent.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    fun showShort(context: Context, resourceId: Int) {
        showToast(context, resourceId, Toast.LENGTH_SHORT)
    }

    fun showShort(context: Context, message: String) {
        showToast(context, message, Toast.LENGTH_SHORT)
    }

    /**
     * The resource text is used as a MessageFormat pattern, so "Copied {0} files" with 3 becomes
     * "Copied 3 files".
     */
    fun showShort(activity: Activity, resourceId: Int, vararg args: Any) {
        val msg = activity.getString(resourceId)
        showShort(activity, msg, *args)
    }

    fun showShort(activity: Activity, message: String, vararg args: Any) {
        // MessageFormat treats single quotes as quoting and groups numbers, so 1234 appears as
        // 1,234 in the default locale.
        val msg = MessageFormat.format(message, *args)
        showToastMessage(activity, msg, Toast.LENGTH_SHORT)
    }

    fun showLong(activity: Activity, resourceId: Int, vararg args: Any) {
        val msg = activity.getString(resourceId)
        showLong(activity, msg, *args)
    }

    fun showLong(activity: Activity, message: String, vararg args: Any) {
        val msg = MessageFormat.format(message, *args)
        showToastMessage(activity, msg, Toast.LENGTH_LONG)
    }

    fun showLong(context: Context, resourceId: Int) {
        showToast(context, resourceId, Toast.LENGTH_LONG)
    }

    /**
     * Forwards each global layout pass to the owning instance.
     */
    private class KeyboardGlobalLayoutListener(private val heightUtils: KeyboardHeightUtils) :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            heightUtils.possiblyResizeChildOfContent()
        }
    }
}
