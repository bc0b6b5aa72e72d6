/*
 * Shows a text file or content URI in an editable view, highlights search matches in it, and saves
 * the edited text through a Save as dialog. onCreate starts permission handling, and
 * ReadTextCallback then either loads the text via checkIntent or closes the screen. checkIntent
 * fills filePath and originalText, which saveText and the open-with menu item read later. Each
 * change to the search query passes through searchQueryChanged, and collapsing the search clears
 * the highlights. The remaining functions are standalone helpers for dates, unit conversion,
 * screen size and capture, and running processes, and they do not touch the editor's fields.
 */
package com.file.manager.activities

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.SearchManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.app.Activity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import com.file.manager.R
import com.file.manager.dialogs.SaveAsDialog
import com.file.manager.shell.NativeAdManager
import com.file.manager.utils.config
import com.file.manager.utils.openPath
import com.same.commons.activities.BaseSimpleActivity
import com.same.commons.extensions.getHighlightColor
import com.same.commons.extensions.getPathFromUri
import com.same.commons.extensions.hideKeyboard
import com.same.commons.extensions.highlightText
import com.same.commons.extensions.showErrorToast
import com.same.commons.extensions.showKeyboard
import com.same.commons.extensions.toast
import kotlinx.android.synthetic.main.activity_read_text.*
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashSet
import java.util.Locale

class ReadTextActivity : BaseSimpleActivity() {
    /**
     * Set by setupSearch when the menu is built; null before onCreateOptionsMenu runs.
     */
    private var searchMenuItem: MenuItem? = null
    /**
     * True while the search view is expanded and false after it collapses.
     */
    private var isSearchOpen = false
    /**
     * Filled only for file-scheme sources; stays empty for content URIs until saveText looks up a
     * path from the intent data.
     */
    private var filePath = ""
    /**
     * The text as loaded; empty when a file-scheme path does not exist.
     */
    private var originalText = ""

    private fun checkIntent() {
        read_text_view.setTextColor(config.textColor)
        // The "real_file_path_2" extra takes priority over the intent data and is turned into a
        // file URI, so it always goes to the file-scheme branch below.
        val targetPath = intent.extras
            ?.takeIf { it.containsKey("real_file_path_2") }
            ?.let { Uri.fromFile(File(it.get("real_file_path_2").toString())) }
            ?: intent.data

        // With neither an extra nor data there is nothing to show, so the screen closes.
        if (targetPath == null) {
            finish()
            return
        }

        originalText = if (targetPath.scheme == "file") {
            filePath = targetPath.path!!
            val file = File(filePath)
            // A missing file does not close the screen: a toast is shown and the editor opens
            // empty.
            if (file.exists()) {
                file.readText()
            } else {
                toast(R.string.unknown_error_occurred)
                ""
            }
        } else {
            // Any other scheme is read through the content resolver; any failure, including a null
            // stream, shows the error and closes the screen, and the return skips setting the
            // view.
            try {
                contentResolver.openInputStream(targetPath)!!.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                showErrorToast(e)
                finish()
                return
            }
        }
        read_text_view.setText(originalText)
        // Loaded text is for reading, so the keyboard is hidden; empty text shows the keyboard so
        // typing can start at once.
        if (originalText.isNotEmpty()){
            hideKeyboard()
        } else {
            showKeyboard(read_text_view)
        }
    }

    private fun saveText() {
        // For content URIs filePath is still empty, so a path is looked up from the URI; if none
        // is found the dialog gets an empty path.
        if (filePath.isEmpty()) {
            filePath = getPathFromUri(intent.data!!) ?: ""
        }
        SaveAsDialog(this, filePath, SaveCallback(this))
    }

    /**
     * get status bar height
     *
     * @param context
     * @return
     */
    fun getStatusHeight(context: Context): Int {
        // Stays -1 if any step below throws, and callers receive that -1 as the height.
        var statusHeight = -1
        try {
            // Reads the status bar dimension id by reflection on the platform's internal resource
            // class, then resolves that id to pixels.
            val clazz = Class.forName("com.android.internal.R\$dimen")
            val obj = clazz.newInstance()
            val height = Integer.parseInt(clazz.getField("status_bar_height")
                .get(obj).toString())
            statusHeight = context.getResources().getDimensionPixelSize(height)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return statusHeight
    }

    /**
     * 杀掉后台进程
     */
    @SuppressLint("MissingPermission")
    fun killAllBackgroundProcesses(context: Context): HashSet<String> {
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val killedProcess: HashSet<String> = HashSet()
        // Requests a kill for every package of every process listed as running, and records each
        // package name.
        activityManager.runningAppProcesses.map { it.pkgList }.forEach { packageNames ->
            packageNames.forEach {
                    activityManager.killBackgroundProcesses(it)
                    killedProcess.add(it)
                }
        }

        // Drop the packages that are still running after the kill
        activityManager.runningAppProcesses.forEach { processInfo ->
            processInfo.pkgList.forEach {
                    killedProcess.remove(it)
                }
        }
        return killedProcess
    }

    //获取两个日期间年的差值，不算月
    fun yearDiffCurr(after: String, before: String): Int {
        // Compares only the year fields and subtracts after's year from before's, so an after year
        // of 2019 and a before year of 2021 give 2; -1 if either string fails to parse as
        // yyyy-MM-dd.
        val beforeDate = stringToDate(before, FORMAT_YMD)
        val afterDate = stringToDate(after, FORMAT_YMD)
        var result = -1
        if (afterDate != null) {
            if (beforeDate != null) {
                result = getYear(beforeDate) - getYear(afterDate)
            }
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_text)

        // The text is loaded only inside this callback, so read_text_view stays empty until the
        // permission result arrives.
        handlePermission(2, ReadTextCallback(this))

        NativeAdManager.showNativeAd(this, rl_native_read)
        NativeAdManager.loadAd(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editor, menu)
        setupSearch(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Uses the intent's data string first and falls back to filePath for files opened
            // through the extra.
            R.id.menu_open_with -> openPath(intent.dataString ?: filePath, true)
            R.id.menu_save -> saveText()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.menu_save).icon.setTint(Color.parseColor("#212121"))
        menu.findItem(R.id.search).icon.setTint(Color.parseColor("#212121"))
        return true
    }


    fun getToMonth(): Int {
        val cal: Calendar = Calendar.getInstance()
        // Calendar.MONTH counts from 0, so 1 is added to make January 1.
        return cal[Calendar.MONTH] + 1
    }

    fun getToYear(): Int {
        val cal: Calendar = Calendar.getInstance()
        return cal[Calendar.YEAR]
    }

    fun getToday(): Int {
        val cal: Calendar = Calendar.getInstance()
        return cal[Calendar.DATE]
    }

    private fun searchQueryChanged(text: String) {
        // A query of 0 or 1 characters becomes empty, which clears every highlight instead of
        // marking single letters.
        val filtered = if (text.length >= 2) {
            text
        } else {
            ""
        }

        // Highlighting starts from the text as edited, so unsaved edits are kept.
        read_text_view.text = read_text_view.text.toString().highlightText(
            filtered,
            getHighlightColor(),
            true
        )
    }
    private fun setupSearch(menu: Menu) {
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchMenuItem = menu.findItem(R.id.search)
        (searchMenuItem!!.actionView as SearchView).apply {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            isSubmitButtonEnabled = false
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submission to the SearchView's default handling;
                // highlighting already follows each keystroke.
                override fun onQueryTextSubmit(query: String) = false

                override fun onQueryTextChange(newText: String): Boolean {
                    searchQueryChanged(newText)
                    return true
                }
            })
        }

        // Returning true from both callbacks lets the item expand and collapse normally.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, object : MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                isSearchOpen = true
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                isSearchOpen = false
                // Collapsing the search re-renders the text with an empty query, which removes
                // the highlights.
                searchQueryChanged("")
                return true
            }
        })
    }

    /**
     * 屏幕尺寸
     */
    fun getScreenSize(context: Context): IntArray {
        val windowManager = context.getSystemService(WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        // Fills the metrics from the default display; the array holds width first, then height,
        // both in pixels.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return intArrayOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    /**
     * sp-px转换
     * @param pxValue
     * @return
     */
    fun px2sp(context: Context, pxValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // Divides by the scaled density and adds 0.5 before truncating, which rounds positive
        // values: 44px at 3.0 gives 14.67 + 0.5, which becomes 15.
        return (pxValue / fontScale + 0.5f).toInt()
    }

    /**
     * 默认时间格式
     */
    private val FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss"
    /**
     * 默认时间格式
     */
    private val FORMAT_YMD = "yyyy-MM-dd"

    /**
     * 字符串转换成日期

     * @param dateStr
     * *            日期字符串
     * *
     * @param format
     * *            字符串日期格式
     * *
     * @return 日期
     */
    fun stringToDate(dateStr: String, format: String = FORMAT_YMDHMS): Date? {
        var date: Date? = null
        // Locale.US keeps parsing independent of the device language.
        val formatter = SimpleDateFormat(format, Locale.US)
        try {
            // Strict parsing rejects out-of-range fields such as a 13th month, returning null
            // instead of rolling over into the next year.
            formatter.isLenient = false
            // Any parse error is swallowed and yields null; with the default pattern, a date-only
            // string without a time also yields null.
            date = formatter.parse(dateStr)
        } catch (e: Exception) {
        }

        return date
    }

    /**
     * 截屏（裁掉顶部状态栏区域）
     * @param activity
     * @return
     */
    fun snapShotWithoutStatusBar(activity: Activity): Bitmap? {
        val view = activity.window.decorView
        view.isDrawingCacheEnabled = true
        view.buildDrawingCache()
        val bmp = view.drawingCache
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        // The top edge of the visible frame is used as the status bar height in pixels.
        val statusBarHeight = frame.top
        val width = getScreenSize(activity)[0]
        val height = getScreenSize(activity)[1]
        // Crops downward from that offset using the display size, so the height is the screen
        // height minus the bar.
        val bp: Bitmap = Bitmap.createBitmap(bmp, 0, statusBarHeight, width, height - statusBarHeight)
        // The cropped bitmap is created before the cache is destroyed, so the result outlives the
        // cache.
        view.destroyDrawingCache()
        return bp
    }

    /**
     * 取得指定日期的年份
     *
     * @param date
     * 日期
     * @return 年
     */
    fun getYear(date: Date): Int {
        // 生成一个新的Calendar对象

        val calendar = Calendar.getInstance()
        // 设置时间
        calendar.time = date
        return calendar.get(Calendar.YEAR)
    }

    /**
     * 取得标题高度
     * @param activity
     * @param context
     * @return
     */
    fun getTitleHeight(activity: Activity, context: Context): Int {
        val view = activity.window.findViewById<View>(Window.ID_ANDROID_CONTENT)
        val contentTop = view.top
        val statusBarHeight = getStatusHeight(context)
        // If getStatusHeight fell back to -1, this returns contentTop + 1.
        return contentTop - statusBarHeight
    }

    /**
     * 获取月份最后一天是星期几
     * @param year
     * @param month 月份，从1开始
     * @return
     */
    fun getLastWeekdayOfMonth(year: Int, month: Int): Int {
        //表示是周日，周一用2表示，......周六用7
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek = Calendar.SATURDAY
        // Month is 1-based here and converted to Calendar's 0-based month; the day is the month's
        // last, taken from getDaysOfMonth.
        calendar.set(year, month - 1, getDaysOfMonth(year, month))
        // Returns 1 for Sunday through 7 for Saturday.
        return calendar.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * 截屏（包含状态栏）
     * @param activity
     * @return
     */
    fun snapShotWithStatusBar(activity: Activity): Bitmap? {
        val view = activity.window.decorView
        view.isDrawingCacheEnabled = true
        view.buildDrawingCache()
        val bmp = view.drawingCache
        val width = getScreenSize(activity)[0]
        val height = getScreenSize(activity)[1]
        // No cropping: the bitmap starts at the top-left corner and includes the status bar area.
        val bp: Bitmap = Bitmap.createBitmap(bmp, 0, 0, width, height)
        view.destroyDrawingCache()
        return bp
    }

    //获取两个日期间年的差值，不算月
    fun yearDiff(before: String, after: String): Int {
        // Takes its arguments in the reverse order of yearDiffCurr and counts later year minus
        // earlier year, ignoring months and days, so the last day of one year and the first day of
        // the next give 1; -1 if either string fails to parse.
        val beforeDate = stringToDate(before, FORMAT_YMD)
        val afterDate = stringToDate(after, FORMAT_YMD)
        var result = -1
        if (beforeDate != null)
            if (afterDate != null) {
                result = getYear(afterDate) - getYear(beforeDate)
            }

        return result
    }

    /**
     * dp-px转换
     * @param pxValue
     * @return
     */
    fun px2dip(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // 45px at density 2.0 gives 22.5 + 0.5 = 23.
        return (pxValue / scale + 0.5f).toInt()
    }

    fun dip2px(context: Context, dipValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // 11dp at density 1.5 gives 16.5 + 0.5 = 17.
        return (dipValue * scale + 0.5f).toInt()
    }

    /**
     * 取得指定日期的月份
     *
     * @param date
     * 日期
     * @return 月
     */
    fun getMonth(date: Date): Int {
        // 生成一个新的Calendar对象

        val calendar = Calendar.getInstance()
        // 设置时间
        calendar.time = date
        // Adds 1 because Calendar.MONTH is 0-based.
        return calendar.get(Calendar.MONTH) + 1
    }

    fun sp2px(context: Context, spValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // 14sp at scaled density 2.75 gives 38.5 + 0.5 = 39.
        return (spValue * fontScale + 0.5f).toInt()
    }

    /**
     * 获取所有运行中进程的包名
     */
    fun getAllBackgroundProcesses(context: Context): HashSet<String> {
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val packageNames: HashSet<String> = HashSet()
        //All process
        activityManager.runningAppProcesses.forEach {
            it.pkgList.forEach { pkg ->
                packageNames.add(pkg)
            }
        }
        return packageNames
    }


    fun getFirstDayTime(dateFormat: String = FORMAT_YMDHMS, setTime: String): String {
        val sdf = SimpleDateFormat(dateFormat, Locale.US)
        val cal = GregorianCalendar()
        try {
            // If parsing fails, the calendar keeps the current time, so the result is the start of
            // today.
            cal.time = sdf.parse(setTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Zeroes hours, minutes and seconds, so 13:45:10 becomes 00:00:00 on the same day;
        // milliseconds are left as they are, but the default pattern does not print them.
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        return sdf.format(cal.time)
    }

    fun getLastDayTime(dateFormat: String = FORMAT_YMDHMS, setTime: String): String {
        val sdf = SimpleDateFormat(dateFormat, Locale.US)
        val cal = GregorianCalendar()
        try {
            cal.time = sdf.parse(setTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Moves the time to the last whole second of the same day.
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        return sdf.format(cal.time)
    }

    /**
     * 日期变成字符串

     * @param date
     * *            日期
     * *
     * @param format
     * *            日期格式
     * *
     * @return 字符串日期
     */
    fun dateToString(date: Date, format: String = FORMAT_YMDHMS): String? {
        var result: String? = null
        // Only formatting errors are caught and yield null; an invalid pattern throws from the
        // constructor before the try.
        val formatter = SimpleDateFormat(format, Locale.US)
        try {
            result = formatter.format(date)
        } catch (e: Exception) {
        }

        return result
    }


    /**
     * 获取月份天数
     * @param year
     * @param month 月份，从1开始
     * @return
     */
    fun getDaysOfMonth(year: Int, month: Int): Int {
        val cal: Calendar = Calendar.getInstance()
        // Day 1 is valid in every month, so the lenient calendar cannot roll into the next month
        // before the maximum is read; month 2 of a leap year gives 29.
        cal.set(year, month - 1, 1); // 设置指定月份的日历
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * 获取月份第一天是星期几
     * @param year
     * @param month 月份，从1开始
     * @return
     */
    fun getFirstWeekdayOfMonth(year: Int, month: Int): Int {
        //表示是周日，周一用2表示，......周六用7
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek = Calendar.SATURDAY
        // Month is 1-based here; the result uses 1 for Sunday through 7 for Saturday.
        calendar.set(year, month - 1, 1)
        return calendar.get(Calendar.DAY_OF_WEEK)
    }
    /**
     * 取得指定日期的日
     *
     * @param date
     * 日期
     * @return 日
     */
    fun getDay(date: Date): Int {
        // 生成一个新的Calendar对象

        val calendar = Calendar.getInstance()
        // 设置时间
        calendar.time = date
        return calendar.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * 根据毫秒差计算天数
     * @param date1
     * @param date2
     * @return
     */
    fun dayDiff(date1: Date, date2: Date): Long {
        // Divides the millisecond difference by 86,400,000 and truncates toward zero: 36 hours
        // gives 1, and a date2 earlier than date1 gives a negative count.
        return (date2.time - date1.time) / (24 * 60 * 60 * 1000)
    }

    //获取当前时间与年月日的差值，不算月
    fun yearDiffCurr(after: String): Int {
        val date = Date()
        val afterDate = stringToDate(after, FORMAT_YMD)
        var result = -1
        if (afterDate != null) {
            // The current year minus the parsed year, ignoring months and days, so an after string
            // from ten years ago gives 10; -1 if it fails to parse.
            result = getYear(date) - getYear(afterDate)
        }

        return result
    }

    // Loads the file once the storage permission is granted; without it the screen closes.
    class ReadTextCallback(private val activity: ReadTextActivity) : (Boolean) -> Unit {
        override fun invoke(granted: Boolean) {
            if (granted) {
                activity.checkIntent()
            } else {
                activity.finish()
            }
        }
    }

    // Writes the editor's current text to the path that the Save as dialog returns.
    class SaveCallback(private val activity: ReadTextActivity) : (String) -> Unit {
        override fun invoke(savePath: String) {
            try {
                // Writes the text as currently edited, not originalText, and replaces any existing
                // contents at that path; a failure shows a toast and nothing is retried.
                File(savePath).writeText(activity.read_text_view.text.toString())
            } catch (e: Exception) {
                activity.showErrorToast(e)
            }
        }
    }
}
