/*
 * Shows favorite folder paths, held as plain strings, in a recycler list and lets the user select
 * rows and remove them. The class also carries standalone helpers for dates, screen metrics, unit
 * conversion, screenshots and running processes. Each row is keyed by the hash code of its path:
 * getItemSelectionKey gives that hash to the base adapter, and removeSelected, getPositionOfHash
 * and onBindViewHolder map selected hashes back to positions and paths. Removal updates the config
 * store and the in-memory list together, then asks the callback to refresh once nothing is left.
 */
package com.file.manager.favorites

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.file.manager.R
import com.file.manager.utils.config
import com.same.commons.activities.BaseSimpleActivity
import com.same.commons.adapters.MyRecyclerViewAdapter
import com.same.commons.interfaces.RefreshRecyclerViewListener
import com.same.commons.views.MyRecyclerView
import com.same.commons.views.MyTextView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashSet
import java.util.Locale

/**
 * favorites is the caller's list object itself, so removeSelected shrinks the caller's list too.
 */
class ManageFavoritesAdapter(
    activity: BaseSimpleActivity,
    var favorites: ArrayList<String>,
    val callback: RefreshRecyclerViewListener?,
    recyclerView: MyRecyclerView,
    itemClick: (Any) -> Unit
) : MyRecyclerViewAdapter(
    activity, recyclerView, null, itemClick
) {
    /**
     * Pattern used by compareYears, yearsSince and compareYearsReversed; dateTimeFormat is the
     * default for parseDate, formatDate and the start and end of day helpers.
     */
    private val dateFormat = "yyyy-MM-dd"
    private val dateTimeFormat = "yyyy-MM-dd HH:mm:ss"
    /**
     * Config store that removeFavorite writes to and that supplies the row text color.
     */
    private val store = activity.config

    init {
        setupDragListener(true)
    }
    /**
     * Returns the year of before minus the year of after, both parsed as yyyy-MM-dd; if after
     * falls in year N and before in year N+5, the result is 5. Months and days are ignored.
     */
    fun compareYears(after: String, before: String): Int {
        val beforeDate = parseDate(before, dateFormat)
        val afterDate = parseDate(after, dateFormat)
        return if (afterDate != null && beforeDate != null) {
            getYear(beforeDate) - getYear(afterDate)
        } else {
            -1  // Return -1 if either date is invalid
        }
    }

    override fun getItemCount() = favorites.size

    /**
     * Calendar.MONTH is zero-based, so adding 1 gives 1 for January through 12 for December.
     */
    fun getCurrentMonth() : Int {
        val calendar = Calendar.getInstance()
        return calendar.get(Calendar.MONTH) + 1
    }

    fun getCurrentYear() : Int {
        return Calendar.getInstance().get(Calendar.YEAR)
    }

    fun getCurrentDayOfMonth(): Int {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Returns width then height in pixels; the screenshot helpers read index 0 and index 1 in that
     * order.
     */
    fun getScreenSize(context: Context): IntArray {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return intArrayOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    override fun getSize(): Int {
        return favorites.size
    }


    /**
     * Every package of every running process goes into one set, so a package shared by several
     * processes appears once.
     */
    fun getRunningPackages(context: Context): HashSet<String> {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningPkgs = HashSet<String>()
        val processes = am.runningAppProcesses
        for(process in processes) {
            runningPkgs.addAll(process.pkgList)
        }
        return runningPkgs
    }

    // Kills the background processes and returns the packages that are no longer running
    @SuppressLint("MissingPermission")
    fun killRunningPackages(context: Context): HashSet<String> {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningPkgs = HashSet<String>()
        var processes = am.runningAppProcesses
        for(process in processes) {
            for (pkg in process.pkgList) {
                // Each package is recorded whether or not the kill takes effect; the second
                // snapshot below decides what is returned.
                am.killBackgroundProcesses(pkg)
                runningPkgs.add(pkg)
            }
        }
        // A fresh snapshot taken after all kill requests; any package still listed is dropped,
        // leaving only those that are gone.
        processes = am.runningAppProcesses
        for(process in processes) {
            for (pkg in process.pkgList) {
                runningPkgs.remove(pkg)
            }
        }
        return runningPkgs
    }

    /**
     * Only the remove action is handled; any other id does nothing.
     */
    override fun actionItemPressed(id: Int) {
        if (id == R.id.cab_remove) {
            removeSelected()
        }
    }

    override fun getActionMenuId() = R.menu.cab_remove_only

    override fun prepareActionMode(menu: Menu) {}

    override fun isItemSelectable(position: Int) = true

    /**
     * The key is the path's hash code, or null for a position past the end; duplicate paths share
     * one key.
     */
    override fun getItemSelectionKey(position: Int) = favorites.getOrNull(position)?.hashCode()

    private fun removeSelected() {
        val favoritesToRemove = ArrayList<String>(selectedKeys.size)
        val positions = ArrayList<Int>()
        selectedKeys.forEach { key ->
            val index = favorites.indexOfFirst { it.hashCode() == key }
            if (index != -1) {
                positions.add(index)
                // Finds the same first match as indexOfFirst above, so the path and the position
                // refer to one entry.
                findFavoriteByHash(key)?.let { path ->
                    favoritesToRemove.add(path)
                    store.removeFavorite(path)
                }
            }
        }
        // Positions are sorted descending before being handed over, so each removal leaves the
        // positions still to come in place, whatever order the keys were selected in.
        positions.sortDescending()
        // The list itself is pruned only after the positions are handed over, so the positions
        // still refer to the list as it was when they were computed.
        removeSelectedItems(positions)
        favorites.removeAll(favoritesToRemove)

        // The callback fires only when the last favorite is gone, not on every removal.
        if (favorites.isEmpty()) {
            callback?.refreshItems()
        }
    }

    /**
     * Linear scan that returns the first position whose path hash matches, or -1 when none does.
     */
    override fun getPositionOfHash(hash: Int): Int {
        favorites.forEachIndexed { position, fav ->
            if (fav.hashCode() == hash) return position
        }
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyRecyclerViewAdapter.ViewHolder {
        return createViewHolder(R.layout.item_manage_favorite, parent)
    }

    override fun onBindViewHolder(holder: MyRecyclerViewAdapter.ViewHolder, position: Int) {
        val fav = favorites[position]
        // Selection state is looked up by the path's hash, the same key getItemSelectionKey
        // reports.
        holder.bindView(fav, true, true) { itemView, adapterPosition ->
            bindItemView(itemView, fav, selectedKeys.contains(fav.hashCode()))
        }
        bindViewHolder(holder)
    }

    private fun findFavoriteByHash(hash: Int): String? {
        return favorites.firstOrNull { it.hashCode() == hash }
    }

    private fun bindItemView(view: View, fav: String, isSelected: Boolean) {
        view.findViewById<MyTextView>(R.id.manage_favorite_title).apply {
            text = fav
            setTextColor(store.textColor)
        }
        // If the holder view is not found, only the selection flag is skipped; the title is still
        // set.
        view.findViewById<RelativeLayout>(R.id.manage_favorite_holder)?.isSelected = isSelected
    }

    /**
     * Current year minus the parsed year, with months ignored: a date in December of the previous
     * year gives 1 in January.
     */
    fun yearsSince(after: String): Int {
        val date = Date()
        val afterDate = parseDate(after, dateFormat)
        return if (afterDate != null) {
            getYear(date) - getYear(afterDate)
        } else {
            -1  // Return -1 if the date is invalid
        }
    }

    /**
     * Content top minus status bar height; when getStatusBarHeight returns -1, the result is
     * contentTop plus 1.
     */
    fun getContentTopOffset(activity: Activity, context: Context): Int {
        val contentView = activity.window.findViewById<View>(android.R.id.content)
        val contentTop = contentView.top
        val statusBarHeight = getStatusBarHeight(context)
        return contentTop - statusBarHeight
    }

    fun daysBetween(date1: Date, date2: Date): Long {
        val diffInMillis = date2.time - date1.time
        // Integer division truncates toward zero: 36 hours gives 1, and minus 36 hours gives -1.
        // Only whole 24-hour spans are counted.
        return diffInMillis / (1000 * 60 * 60 * 24)
    }

    fun captureScreenshot(activity: Activity): Bitmap? {
        val view = activity.window.decorView
        view.isDrawingCacheEnabled = true
        view.buildDrawingCache()
        val bitmap = view.drawingCache

        val screenSize = getScreenSize(activity)
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]

        val statusBarHeight = 0
        val actionBarHeight = 0
        // Both offsets are 0, so the crop starts at the top row and its height equals the screen
        // height.
        val contentHeight = screenHeight - statusBarHeight - actionBarHeight

        val screenshot = Bitmap.createBitmap(bitmap, 0, statusBarHeight + actionBarHeight, screenWidth, contentHeight)
        // The drawing cache is released only after the crop has been made from it.
        view.destroyDrawingCache()
        return screenshot
    }

    fun captureContentScreenshot(activity: Activity): Bitmap? {
        val view = activity.window.decorView
        view.isDrawingCacheEnabled = true
        view.buildDrawingCache()
        val bitmap = view.drawingCache

        val screenSize = getScreenSize(activity)
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]

        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        // The visible frame's top is taken as the height to skip, so the crop starts just below it
        // and is that much shorter.
        val statusBarHeight = rect.top

        val contentHeight = screenHeight - statusBarHeight

        val screenshot = Bitmap.createBitmap(bitmap, 0, statusBarHeight, screenWidth, contentHeight)
        view.destroyDrawingCache()
        return screenshot
    }

    // Reads the internal status bar height dimension through reflection, -1 when unavailable
    fun getStatusBarHeight(context: Context): Int {
        var result: Int
        try {
            val R = Class.forName("com.android.internal.R\$dimen")
            val id = R.getField("status_bar_height").get(R.newInstance()).toString().toInt()
            result = context.resources.getDimensionPixelSize(id)
        } catch (e: Exception) {
            e.printStackTrace()
            result = -1
        }
        return result
    }

    fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel for positive input: 3dp at
        // density 2.625 is 7.875, plus 0.5 gives 8.375, so 8.
        return (dp * density + 0.5f).toInt()
    }

    fun pxToDp(context: Context, px: Float): Int {
        val density = context.resources.displayMetrics.density
        return (px / density + 0.5f).toInt()
    }

    fun spToPx(context: Context, sp: Float): Int {
        // scaledDensity includes the user's font scale, so the same sp gives more pixels with
        // larger text settings.
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        return (sp * scaledDensity + 0.5f).toInt()
    }

    fun pxToSp(context: Context, px: Float): Int {
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        return (px / scaledDensity + 0.5f).toInt()
    }

    fun formatStartOfDay(dateFormat: String = dateTimeFormat, setTime: String): String {
        val sdf = SimpleDateFormat(dateFormat, Locale.US)
        val calendar = GregorianCalendar()
        try {
            // On a ParseException the calendar keeps the current time, so today's date is used
            // with the time zeroed. This parser stays lenient, unlike parseDate.
            calendar.time = sdf.parse(setTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // A time of 14:30:15 becomes 00:00:00; milliseconds are not reset, but the default pattern
        // does not print them.
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        return sdf.format(calendar.time)
    }

    fun formatEndOfDay(dateFormat: String = dateTimeFormat, setTime: String): String {
        val sdf = SimpleDateFormat(dateFormat, Locale.US)
        val calendar = GregorianCalendar()
        try {
            calendar.time = sdf.parse(setTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // A time of 14:30:15 becomes 23:59:59 on the same date.
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        return sdf.format(calendar.time)
    }

    /**
     * By position this gives the same value as compareYears: the second argument's year minus the
     * first's.
     */
    fun compareYearsReversed(before: String, after: String): Int {
        val beforeDate = parseDate(before, dateFormat)
        val afterDate = parseDate(after, dateFormat)
        return if (beforeDate != null && afterDate != null) {
            getYear(afterDate) - getYear(beforeDate)
        } else {
            -1  // Return -1 if either date is invalid
        }
    }

    fun parseDate(dateStr: String, format: String = dateTimeFormat): Date? {
        val dateFormat = SimpleDateFormat(format, Locale.US)
        return try {
            // Non-lenient parsing rejects out-of-range fields, so a month of 13 yields null
            // instead of rolling into the next year.
            dateFormat.isLenient = false
            dateFormat.parse(dateStr)
        } catch (_: Exception) {
            null
        }
    }

    fun formatDate(date: Date, format: String = dateTimeFormat): String? {
        val dateFormat = SimpleDateFormat(format, Locale.US)
        return try {
            dateFormat.format(date)
        } catch (_: Exception) {
            null
        }
    }

    fun getYear(date: Date): Int {
        // Uses the default time zone and locale, so a date near midnight can report a different
        // year than in UTC.
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar.get(Calendar.YEAR)
    }

    fun getMonth(date: Date): Int {
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar.get(Calendar.MONTH) + 1
    }

    fun getDayOfMonth(date: Date): Int {
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar.get(Calendar.DAY_OF_MONTH)
    }

    fun getDaysInMonth(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        // The 1-based month is turned into Calendar's 0-based month, and day 1 is set first so the
        // current day cannot spill into the next month; a leap-year February then gives 29.
        calendar[year, month - 1] = 1
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    fun getWeekdayOfMonthEnd(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        // firstDayOfWeek does not change DAY_OF_WEEK values, which still run from SUNDAY as 1 to
        // SATURDAY as 7.
        calendar.firstDayOfWeek = Calendar.SATURDAY
        // Sets the last day of the month, taken from getDaysInMonth, before the weekday is read.
        calendar[year, month - 1] = getDaysInMonth(year, month)
        return calendar.get(Calendar.DAY_OF_WEEK)
    }

    fun getWeekdayOfMonthStart(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek = Calendar.SATURDAY
        // Sets day 1 of the given 1-based month; the weekday is read as a Calendar constant, so
        // Sunday gives 1.
        calendar[year, month - 1] = 1
        return calendar.get(Calendar.DAY_OF_WEEK)
    }
}
