/*
 * Reports on-screen keyboard show and hide events for an activity by watching layout changes of
 * its content view, and also carries toast, date and calendar, and background-process helpers that
 * never read the keyboard state. The init block registers a GlobalLayoutListener on the first
 * child of the content FrameLayout. Each global layout then calls possiblyResizeChildOfContent,
 * which compares the visible window height with the last recorded value and with the root view
 * height before calling the supplied listener. usableHeightPrevious is the only state kept between
 * calls. The listener stays registered until removeKeyboardHeightListener is called.
 */
package com.file.manager.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout
import android.widget.Toast
import java.text.MessageFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Construction requires the activity's content FrameLayout to already have a child, so it must run
 * after the layout is set. The listener is called on the UI thread from layout passes.
 */
class KeyBoardHeightUtils(
    activity: Activity,
    /**
     * 键盘变化监听器
     */
    private val keyBoardHeightListener: KeyBoardHeightListener
) {
    /**
     * Default pattern for dateToString, stringToDate, getLastDayTime and getFirstDayTime;
     * FORMAT_YMD is used by the yearDiff methods.
     */
    private val FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss"
    private val FORMAT_YMD = "yyyy-MM-dd"
    /**
     * 全局Layout
     */
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * content的第一个子View
     */
    private val mChildOfContent: View

    /**
     * 计算刚刚的高度
     */
    private var usableHeightPrevious = 0


    /**
     * Holds a strong reference to its owner, so the owner stays reachable from the view tree until
     * removeKeyboardHeightListener unregisters this instance.
     */
    class GlobalLayoutListener(private val owner: KeyBoardHeightUtils) :
        ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Called on every global layout change.
         */
        override fun onGlobalLayout() {
            owner.possiblyResizeChildOfContent()
        }
    }

    /**
     * 计算当前布局的高度，健盘隐藏相面板显示，返回为屏幕高度。
     *
     * @return 布局的高度
     */
    private fun computeUsableHeight(): Int {
        // getWindowVisibleDisplayFrame fills rect with the part of the window not covered by
        // system windows such as the keyboard, so the height shrinks while the keyboard is up.
        val rect = Rect()
        mChildOfContent.getWindowVisibleDisplayFrame(rect)
        return rect.bottom - rect.top
    }

    /**
     * 判断布局是否变化的方法：
     */
    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        // usableHeightPrevious starts at 0, so the first layout with a non-zero visible height
        // always reports an event; later layouts report only when the height actually changes.
        if (usableHeightNow != usableHeightPrevious) {
            val rootView = mChildOfContent.getRootView()
            val usableHeightSansKeyboard = rootView.getHeight()
            val heightDifference = usableHeightSansKeyboard - usableHeightNow
            // A hidden area larger than a quarter of the root height counts as a keyboard.
            // Example: root 2000 and visible 1200 give a difference of 800, which is above 500, so
            // onKeyBoardShow receives 1200. Visible 1900 gives 100, so onKeyBoardHide receives
            // 2000.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                keyBoardHeightListener.onKeyBoardShow(
                    usableHeightSansKeyboard - heightDifference,
                    mChildOfContent
                )
            } else {
                keyBoardHeightListener.onKeyBoardHide(usableHeightSansKeyboard, mChildOfContent)
            }
            // Relayouts the content child after the listener has run, so any size or padding
            // change the listener made takes effect.
            mChildOfContent.requestLayout()
            // Recorded only after the callbacks, so a layout pass triggered by requestLayout at
            // the same height does not report again.
            usableHeightPrevious = usableHeightNow
        }
    }

    init {
        globalLayoutListener = GlobalLayoutListener(this)
        // The cast throws if the content view is not a FrameLayout.
        val wrapperView = activity.findViewById<View>(Window.ID_ANDROID_CONTENT) as FrameLayout
        mChildOfContent = wrapperView.getChildAt(0)
        mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        // Setting a click listener makes the wrapper clickable, so taps on empty parts of it are
        // consumed there and not passed further.
        wrapperView.setOnClickListener(ContentClickListener)
    }


    /**
     * A shared no-op listener, so no per-instance object is kept by the wrapper view.
     */
    private object ContentClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    /**
     * Resolves through the Activity overload, which shows the toast with the application context
     * on the UI thread.
     */
    fun showShort(activity: Activity, resId: Int) {
        showToast(activity, resId, Toast.LENGTH_SHORT)
    }

    /**
     * 键盘变化监听接口
     */
    interface KeyBoardHeightListener {
        /**
         * 键盘显示
         */
        fun onKeyBoardShow(height: Int, v: View?)

        /**
         * 键盘隐藏
         */
        fun onKeyBoardHide(height: Int, v: View?)
    }

    @SuppressLint("ObsoleteSdkInt")
    fun removeKeyboardHeightListener() {
        // Devices before API 16 only have the deprecated removal method. Both branches remove the
        // same instance added in init.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            @Suppress("DEPRECATION")
            mChildOfContent.getViewTreeObserver()
                .removeGlobalOnLayoutListener(globalLayoutListener)
        } else {
            mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    /**
     * runOnUiThread runs the toast at once when already on the UI thread and otherwise posts it.
     * The application context keeps the activity from being held by the runnable.
     */
    @Suppress("NOTHING_TO_INLINE")
    private inline fun showToast(activity: Activity, resId: Int, duration: Int) {
        val application = activity.application
        activity.runOnUiThread(ToastResRunnable(application, resId, duration))
    }


    /**
     * Empty messages are dropped by the private showToast overload, so nothing is shown for "".
     */
    fun showShort(activity: Activity, message: String) {
        showToast(activity, message, Toast.LENGTH_SHORT)
    }
    /**
     * 日期转换成字符串
     *
     * @param date 日期，
     * @param format 字符串格式，如'yyyy-MM-dd HH:mm:ss'.
     * @return dateString 转换后的字符串
     */
    fun dateToString(date: Date, format: String = FORMAT_YMDHMS): String? {
        // Stays null if formatting throws. Locale.US keeps digits and month names independent of
        // the device locale.
        var dateString: String? = null
        val sdf = SimpleDateFormat(format, Locale.US)
        try {
            dateString = sdf.format(date)
        } catch (e: Exception) {
        }
        return dateString
    }


    /**
     * 字符串转换成日期 如果指定的字符串格式不对，返回null
     *
     * @param dateStr 日期字符串，如'2009-11-11 11:11:11'
     * @param format 字符串格式，如'yyyy-MM-dd HH:mm:ss'
     * @return date 转换后的日期
     */
    fun stringToDate(dateStr: String, format: String = FORMAT_YMDHMS): Date? {
        // Returns null for any parse failure instead of throwing.
        var date: Date? = null
        val sdf = SimpleDateFormat(format, Locale.US)
        try {
            // 设置日期的解析格式是非自动纠错的
            sdf.isLenient = false
            // parse reads from the start of the text and can leave trailing text unused. With
            // FORMAT_YMD, "2009-11-11 11:11:11" yields the date and ignores the time.
            date = sdf.parse(dateStr)
        } catch (e: Exception) {
        }
        return date
    }

    /**
     * 根据年、月，获取该月的天数
     *
     * @param year 年
     * @param month 月->1-12
     * @return 天数
     */
    fun getDaysOfMonth(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        // Calendar months are 0-based, hence month - 1. The day is pinned to 1. Example: year 2024
        // and month 2 give getActualMaximum 29.
        calendar.set(year, month - 1, 1)
        return calendar.getActualMaximum(Calendar.DATE)
    }


    /**
     * 根据年、月，获取该月第一天是星期几
     *
     * @param year 年
     * @param month 月->1-12
     * @return 星期
     */
    fun getFirstWeekdayOfMonth(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek = Calendar.SATURDAY
        calendar.set(year, month - 1, 1)
        // Returns Calendar day constants, from SUNDAY = 1 to SATURDAY = 7.
        return calendar.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * 根据年、月，获取该月最后一天是星期几
     *
     * @param year  年
     * @param month 月 1-12
     */
    fun getLastWeekdayOfMonth(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek = Calendar.SATURDAY
        // The last day is taken from getDaysOfMonth, so leap years are handled by the calendar.
        calendar.set(year, month - 1, getDaysOfMonth(year, month))
        return calendar.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * 获取当月
     */
    fun getToMonth(): Int {
        // Converts the 0-based Calendar month to the 1 to 12 range.
        return Calendar.getInstance().get(Calendar.MONTH) + 1
    }

    /**
     * 获取当年
     */
    fun getToYear(): Int {
        return Calendar.getInstance().get(Calendar.YEAR)
    }

    /**
     * 获取本月第几天
     */
    fun getToday(): Int {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    }

    fun getYear(date: Date): Int {
        // These three getters read the date in the default time zone.
        val calendar = Calendar.getInstance()
        calendar.setTime(date)
        return calendar.get(Calendar.YEAR)
    }

    fun getMonth(date: Date): Int {
        val calendar = Calendar.getInstance()
        calendar.setTime(date)
        return calendar.get(Calendar.MONTH) + 1
    }

    fun getDay(date: Date): Int {
        val calendar = Calendar.getInstance()
        calendar.setTime(date)
        return calendar.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Subtracts calendar years, not elapsed full years: "2020-12-31" to "2021-01-01" gives 1.
     * Returns -1 when either string fails to parse with FORMAT_YMD.
     */
    fun yearDiff(before: String, after: String): Int {
        val d1 = stringToDate(before, FORMAT_YMD)
        val d2 = stringToDate(after, FORMAT_YMD)
        return if (d1 == null || d2 == null) {
            -1
        } else getYear(d2) - getYear(d1)
    }

    /**
     * The parameter roles are reversed from yearDiff: it returns the year of before minus the year
     * of after. Example: after "2000-01-01" and before "2024-05-05" give 24.
     */
    fun yearDiffCurr(after: String, before: String): Int {
        val d1 = stringToDate(before, FORMAT_YMD)
        val d2 = stringToDate(after, FORMAT_YMD)
        return if (d2 == null || d1 == null) {
            -1
        } else getYear(d1) - getYear(d2)
    }

    /**
     * Current year minus the year of the given date, or -1 if the date does not parse.
     */
    fun yearDiffCurr(after: String): Int {
        val current = Date()
        val d2 = stringToDate(after, FORMAT_YMD)
        return if (d2 == null) -1 else getYear(current) - getYear(d2)
    }

    fun dayDiff(date1: Date, date2: Date): Long {
        // Integer division by 86,400,000 ms truncates toward zero: 36 hours gives 1. It is
        // negative when date2 is before date1.
        return (date2.getTime() - date1.getTime()) / (24 * 60 * 60 * 1000)
    }

    /**
     * The defaulted pattern comes first, so callers must name setTime to use it. On a parse
     * failure the trace is printed and the calendar keeps the current time. Example: "2021-03-05
     * 08:00:00" becomes "2021-03-05 23:59:59".
     */
    fun getLastDayTime(dateFormat: String = FORMAT_YMDHMS, setTime: String): String {
        val sdf = SimpleDateFormat(dateFormat, Locale.US)
        val calendar = GregorianCalendar()
        try {
            calendar.setTime(sdf.parse(setTime))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        return sdf.format(calendar.getTime())
    }

    /**
     * Same flow as getLastDayTime but sets 00:00:00. If the pattern has no time fields, the output
     * equals the parsed date.
     */
    fun getFirstDayTime(dateFormat: String = FORMAT_YMDHMS, setTime: String): String {
        val sdf = SimpleDateFormat(dateFormat, Locale.US)
        val calendar = GregorianCalendar()
        try {
            calendar.setTime(sdf.parse(setTime))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        return sdf.format(calendar.getTime())
    }

    /**
     * 显示Toast资源ID
     *
     * @param application 当前应用程序上下文
     * @param resId 字符串资源
     * @param duration
     */
    class ToastResRunnable(
        private val application: Application,
        private val resId: Int,
        private val duration: Int
    ) : Runnable {

        override fun run() {
            Toast.makeText(application, resId, duration).show()
        }
    }

    /**
     * show工具转调方法
     * 支持占位字符串
     *
     * @param activity 当前Activity
     * @param resId    字符串资源Id
     * @param args     参数
     */
    fun showShort(activity: Activity, resId: Int, vararg args: Any) {

        // Resolves the resource, then formats it through the String vararg overload.
        showShort(activity, activity.getString(resId), *args)

    }

    fun showShort(activity: Activity, message: String, vararg args: Any) {
        // MessageFormat fills {0}, {1} and so on, and single quotes act as escapes. Example:
        // "Saved {0} files" with 3 gives "Saved 3 files".
        val formatMsg = MessageFormat.format(message, *args)
        showShort(activity, formatMsg)
    }

    fun showLong(activity: Activity, resId: Int) {
        showToast(activity, resId, Toast.LENGTH_LONG)
    }

    fun showLong(activity: Activity, message: String) {
        showToast(activity, message, Toast.LENGTH_LONG)
    }

    /**
     * show工具转调方法
     *
     * @param activity 当前Activity
     * @param resId    字符串资源Id
     * @param args     参数
     */
    fun showLong(activity: Activity, resId: Int, vararg args: Any) {
        showLong(activity, activity.getString(resId), *args)
    }

    fun showLong(activity: Activity, message: String, vararg args: Any) {
        val formatMsg = MessageFormat.format(message, *args)
        showLong(activity, formatMsg)
    }

    /**
     * Context overloads work from any thread and use the given context itself, not the
     * application.
     */
    fun showShort(context: Context, resId: Int) {
        showToast(context, resId, Toast.LENGTH_SHORT)
    }

    fun showLong(context: Context, resId: Int) {
        showToast(context, resId, Toast.LENGTH_LONG)
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun showToast(context: Context, resId: Int, duration: Int) {
        // An Activity context uses runOnUiThread; any other context posts to a main-looper
        // Handler, so the toast is created on the main thread either way.
        val runnable = ContextToastResRunnable(context, resId, duration)
        (context as? Activity)?.runOnUiThread(runnable) ?: Handler(Looper.getMainLooper()).post(runnable)
    }

    class ContextToastResRunnable(
        private val context: Context,
        private val resId: Int,
        private val duration: Int
    ) : Runnable {

        override fun run() {
            Toast.makeText(context, resId, duration).show()
        }
    }

    fun showShort(context: Context, message: String) {
        showToast(context, message, Toast.LENGTH_SHORT)
    }

    fun showLong(context: Context, message: String) {
        showToast(context, message, Toast.LENGTH_LONG)
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun showToast(context: Context, message: String, duration: Int) {
        // Unlike the Activity String overload, this one does not skip empty messages.
        val runnable = ContextToastMessageRunnable(context, message, duration)
        (context as? Activity)?.runOnUiThread(runnable) ?: Handler(Looper.getMainLooper()).post(runnable)
    }

    /**
     * 显示Toast
     *
     * @param application 当前应用程序上下文
     * @param message 提示内容
     * @param duration
     */
    class ToastMessageRunnable(
        private val application: Application,
        private val message: String?,
        private val duration: Int
    ) : Runnable {

        override fun run() {
            Toast.makeText(application, message, duration).show()
        }
    }

    /**
     * 显示Toast
     *
     * @param activity 当前Activity
     * @param message 提示内容
     * @param duration
     */
    @Suppress("NOTHING_TO_INLINE")
    private inline fun showToast(activity: Activity, message: String, duration: Int) {
        // Returns without a toast for an empty message.
        if (TextUtils.isEmpty(message)) return
        val application = activity.application
        activity.runOnUiThread(ToastMessageRunnable(application, message, duration))
    }

    class ContextToastMessageRunnable (
        private val context: Context,
        private val message: String,
        private val duration: Int) : Runnable {

        override fun run() {
            Toast.makeText(context, message, duration).show()
        }
    }


    /**
     * 获取所有后台进程包名
     */
    fun getAllBackgroundProcesses(context: Context): HashSet<String> {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A HashSet collapses packages shared by several processes into one entry.
        val pkgSet = HashSet<String>()
        val ps = manager.runningAppProcesses
        for (p in ps) {
            pkgSet.addAll(listOf(*p.pkgList))
        }
        return pkgSet
    }

    /**
     * kill所有后台进程
     *
     * @return 成功释放的包名
     */
    @SuppressLint("MissingPermission")
    fun killAllBackgroundProcesses(context: Context): HashSet<String> {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager


        val pkgSet = HashSet<String>()

        val apps = am.getRunningAppProcesses()
        // Every package of every listed process is asked to be killed and recorded as a candidate
        // for the result.
        apps.forEach { it.pkgList.forEach { pkg ->
            am.killBackgroundProcesses(pkg)
            pkgSet.add(pkg)
        }
        }

        // packages still running after the kill are not counted as released
        val appsAfterKill = am.getRunningAppProcesses()
        // Example: killed {a, b, c} with {a} still listed afterwards returns {b, c}. The caller's
        // own process is running during this query, so its packages are dropped from the result.
        appsAfterKill.forEach { it.pkgList.forEach(pkgSet::remove) }
        return pkgSet
    }

}
