/*
 * Top-level helpers, exposed to Java as the class CommonUtils, for converting between pixel units,
 * looking up resources by name, creating files and directories, parsing and doing arithmetic on
 * dates, reading screen metrics, listing or killing app processes, and taking screenshots of an
 * activity. No state is shared between them: each call builds its own Calendar, SimpleDateFormat
 * or system service, so they can be called in any order. The date helpers build on parseDate,
 * getYear and the two patterns below. Many helpers signal failure with a value such as -1, null or
 * false instead of throwing.
 */
@file:JvmName("CommonUtils")

package com.file.manager.favorites

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashSet
import java.util.Locale

/**
 * Default pattern for parseDate, formatDate and the start and end of day helpers, with a 24-hour
 * hour field.
 */
private val dateTimePattern: String = "yyyy-MM-dd HH:mm:ss"
/**
 * Date-only pattern that the year-difference helpers use to parse their inputs.
 */
private val datePattern: String = "yyyy-MM-dd"

// Reads the status bar height from the platform's internal dimension resources.
fun getStatusBarHeight(context: Context): Int {
  try {
    // The dollar sign is escaped so Kotlin reads it as the nested class name and not as a string
    // template.
    val clazz = Class.forName("com.android.internal.R\$dimen")
    val obj = clazz.newInstance()
    val field = clazz.getField("status_bar_height")
    // The field value is turned into text and parsed back to get the integer resource id.
    val resourceId = Integer.parseInt(field.get(obj).toString())
    return context.resources.getDimensionPixelSize(resourceId)
  } catch (e: Exception) {
    e.printStackTrace()
  }

  // Reached when the class, field or resource cannot be read.
  return -1
}

fun pxToDp(context: Context, px: Float): Int {
  // Adding 0.5 before truncating rounds positive results to the nearest integer: 45 px at density
  // 2.0 gives 22.5 + 0.5 = 23 dp.
  return (px / context.resources.displayMetrics.density + 0.5f).toInt()
}

fun pxToSp(context: Context, px: Float): Int {
  // scaledDensity also includes the user's font scale, so the same px value can give different sp
  // on different devices.
  return (px / context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
}

fun dpToPx(context: Context, dp: Float): Int {
  return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}

fun spToPx(context: Context, sp: Float): Int {
  return (sp * context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
}

fun getIdRes(context: Context, idName: String): Int {
  return getResId(context, idName, "id")
}

fun getAttrRes(context: Context, attrName: String): Int {
  return getResId(context, attrName, "attr")
}

fun getLayoutRes(context: Context, layoutName: String): Int {
  return getResId(context, layoutName, "layout")
}

fun getColorRes(context: Context, colorName: String): Int {
  return getResId(context, colorName, "color")
}

fun getStringRes(context: Context, stringName: String): Int {
  return getResId(context, stringName, "string")
}

fun getStyleRes(context: Context, styleName: String): Int {
  return getResId(context, styleName, "style")
}

fun getDrawableRes(context: Context, drawableName: String): Int {
  return getResId(context, drawableName, "drawable")
}

fun getStyleableRes(context: Context, name: String): Int {
  // If the name is not found, getResourceValue returns null and this cast throws instead of
  // returning a sentinel.
  return getResourceValue(context, name, "styleable") as Int
}

fun getStyleableArray(context: Context, name: String): IntArray {
  return getResourceValue(context, name, "styleable") as IntArray
}

// Looks up a field of the app's generated R class by reflection.
private fun getResourceValue(context: Context, resName: String, resType: String): Any? {
  // The class name is built from the package name; if no such class loads, the catch below leads
  // to a null return.
  val className = "${context.packageName}.R"

  try {
    val targetClass = Class.forName(className)
    // Nested classes such as styleable are matched by their simple name against resType.
    for (subclass in targetClass.classes) {
      if (subclass.simpleName == resType) {
        for (field in subclass.fields) {
          val name = field.name
          if (name == resName) {
            println(name)
            // The receiver is null because the fields of the generated R class are static.
            return field.get(null)
          }
        }
      }
    }
  } catch (e: Exception) {
    e.printStackTrace()
  }
  return null
}

private fun getResId(context: Context, name: String, type: String): Int {
  // getIdentifier returns 0 when no resource of that name and type exists.
  return context.resources.getIdentifier(name, type, context.packageName)
}

fun fileExists(file: File?): Boolean {
  return file != null && file.exists()
}

fun isExistingDirectory(file: File): Boolean {
  return fileExists(file) && file.isDirectory
}

fun isExistingFile(file: File): Boolean {
  return fileExists(file) && file.isFile
}

/**
 * Returns true for an existing directory or a successful mkdirs, and false for null or a path that
 * exists as a regular file.
 */
fun ensureDirectory(file: File?): Boolean {
  var retValue = true

  if (file == null) {
    retValue = false
  } else if (!file.exists()) {
    retValue = file.mkdirs()
  } else if (!file.isDirectory) {
    retValue = false
  }

  return retValue
}

fun createFile(file: File?): Boolean {
  var createSuccess = false

  // If the file has no parent, ensureDirectory gets null and creation is not attempted.
  if (file != null && ensureDirectory(file.parentFile)) {
    if (file.exists()) {
      // An existing regular file counts as success, while an existing directory gives false.
      createSuccess = file.isFile
    } else {
      try {
        createSuccess = file.createNewFile()
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }
  }

  return createSuccess
}

fun getYear(date: Date): Int {
  val cal = Calendar.getInstance()
  cal.time = date
  return cal.get(Calendar.YEAR)
}

fun getMonth(date: Date): Int {
  val cal = Calendar.getInstance()
  cal.time = date
  // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
  return cal.get(Calendar.MONTH) + 1
}

fun getDayOfMonth(date: Date): Int {
  val cal = Calendar.getInstance()
  cal.time = date
  return cal.get(Calendar.DAY_OF_MONTH)
}

fun daysBetween(date1: Date, date2: Date): Long {
  val diff = date2.time - date1.time
  // 86,400,000 ms per day; integer division truncates, so 36 hours gives 1, and the result is
  // negative when date2 is before date1.
  return diff / (1000 * 60 * 60 * 24)
}

fun parseDate(dateStr: String, format: String =  dateTimePattern): Date? {
  val dateFormat = SimpleDateFormat(format, Locale.US)
  try {
    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
    // into the next year.
    dateFormat.isLenient = false
    return dateFormat.parse(dateStr)
  } catch (e: Exception) {
    return null
  }
}

fun formatDate(date: Date, format: String = dateTimePattern): String? {
  val dateFormat = SimpleDateFormat(format, Locale.US)
  var result: String? = null
  try {
    result = dateFormat.format(date)
  } catch (e: Exception) {
  }
  return result
}

fun formatStartOfDay(dateFormat: String = dateTimePattern, setTime: String): String {
  val dateFormat = SimpleDateFormat(dateFormat, Locale.US)
  val cal = GregorianCalendar()
  try {
    // If parsing fails, the calendar keeps the current time, so the result is the start of today.
    cal.time = dateFormat.parse(setTime)
  } catch (e: ParseException) {
    e.printStackTrace()
  }
  // Milliseconds are left as they are, but the default pattern has no millisecond field, so the
  // output is not affected.
  cal.set(Calendar.HOUR_OF_DAY, 0)
  cal.set(Calendar.MINUTE, 0)
  cal.set(Calendar.SECOND, 0)
  return dateFormat.format(cal.time)
}

fun formatEndOfDay(dateFormat: String  = dateTimePattern, setTime: String): String {
  val dateFormat = SimpleDateFormat(dateFormat, Locale.US)
  val cal = GregorianCalendar()
  try {
    cal.time = dateFormat.parse(setTime)
  } catch (e: ParseException) {
    e.printStackTrace()
  }
  cal.set(Calendar.HOUR_OF_DAY, 23)
  cal.set(Calendar.MINUTE, 59)
  cal.set(Calendar.SECOND, 59)
  return dateFormat.format(cal.time)
}

fun getYearDelta(before: String, after: String): Int {
  val b = parseDate(before, datePattern)
  val a = parseDate(after, datePattern)
  if (b != null && a != null) {
    // Only the year fields are compared: "2020-12-31" to "2021-01-01" gives 1.
    return getYear(a) - getYear(b)
  }
  return -1
}

/**
 * Returns the year of the second argument minus the year of the first, after parsing both with the
 * date-only pattern.
 */
fun getYearGap(after: String, before: String): Int {
  val b = parseDate(before, datePattern)
  val a = parseDate(after, datePattern)
  if (a != null && b != null) {
    return getYear(b) - getYear(a)
  }
  return -1
}

fun getYearsSince(after: String): Int {
  val now = Date()
  val a = parseDate(after, datePattern)

  if (a != null) {
    // Compares against the year of the current date, so any date in last year gives 1.
    return getYear(now) - getYear(a)
  }
  return -1
}

fun getCurrentYear(): Int {
  val cal = Calendar.getInstance()
  return cal.get(Calendar.YEAR)
}

fun getCurrentMonth(): Int {
  val cal = Calendar.getInstance()
  return cal.get(Calendar.MONTH) + 1
}

fun getCurrentDay(): Int {
  val cal = Calendar.getInstance()
  return cal.get(Calendar.DAY_OF_MONTH)
}

fun getDaysInMonth(year: Int, month: Int): Int {
  val cal = Calendar.getInstance()
  // The day is set to 1 before asking for the actual maximum; for year 2024, month 2 this gives
  // 29.
  cal.set(year, month - 1, 1)
  return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
}

fun getWeekdayOfFirstDay(year: Int, month: Int): Int {
  val cal = Calendar.getInstance()
  cal.firstDayOfWeek = Calendar.SATURDAY
  cal.set(year, month - 1, 1)
  // Returns a Calendar constant, from 1 for Sunday to 7 for Saturday.
  return cal.get(Calendar.DAY_OF_WEEK)
}

fun getWeekdayOfLastDay(year: Int, month: Int): Int {
  val cal = Calendar.getInstance()
  cal.firstDayOfWeek = Calendar.SATURDAY
  // Moves to the month's last day, using the day count from getDaysInMonth.
  cal.set(year, month - 1, getDaysInMonth(year, month))
  return cal.get(Calendar.DAY_OF_WEEK)
}

fun getContentOffset(activity: Activity, context: Context): Int {
  val content = activity.window.findViewById<View>(Window.ID_ANDROID_CONTENT)
  // Subtracts the status bar height from the content view's top; if that lookup returned -1, the
  // result grows by 1.
  return content.top - getStatusBarHeight(context)
}

fun getScreenSize(context: Context): IntArray {
  val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
  val metrics = DisplayMetrics()
  windowManager.defaultDisplay.getMetrics(metrics)
  // Returns width and height in pixels, in that order, from the default display's metrics.
  return intArrayOf(metrics.widthPixels, metrics.heightPixels)
}

fun getRunningPackages(context: Context): HashSet<String> {
  val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  val runningAppProcessInfos = activityManager.runningAppProcesses
  val packages = HashSet<String>()
  // A single process can host several packages; the set keeps each name once.
  for (appProcessInfo in runningAppProcessInfos) {
    packages.addAll(appProcessInfo.pkgList)
  }
  return packages
}

@SuppressLint("MissingPermission")
fun killBackgroundPackages(context: Context): HashSet<String> {
  val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  val runningAppProcessInfos = activityManager.runningAppProcesses
  val packages = HashSet<String>()

  // The first pass asks the system to kill each listed package and records its name.
  for (appProcessInfo in runningAppProcessInfos) {
    for (pkgName in appProcessInfo.pkgList) {
      activityManager.killBackgroundProcesses(pkgName)
      packages.add(pkgName)
    }
  }

  // The second pass reads the process list again and removes packages that are still running, so
  // the result holds only those that disappeared.
  for (appProcessInfo in activityManager.runningAppProcesses) {
    for (pkgName in appProcessInfo.pkgList) {
      packages.remove(pkgName)
    }
  }

  return packages
}

fun captureScreen(activity: Activity): Bitmap? {
  val view: View = activity.window.decorView
  // The drawing cache must be enabled and built before drawingCache returns the rendered window.
  view.isDrawingCacheEnabled = true
  view.buildDrawingCache()
  val cache = view.drawingCache

  val screenSize = getScreenSize(activity)
  // Crops from the top-left corner to the screen size reported by getScreenSize.
  val bitmap = Bitmap.createBitmap(cache, 0, 0, screenSize[0], screenSize[1])

  // The cache is released only after the crop has been taken from it.
  view.destroyDrawingCache()
  return bitmap
}

fun captureContentArea(activity: Activity): Bitmap? {
  val view: View = activity.window.decorView
  view.isDrawingCacheEnabled = true
  view.buildDrawingCache()
  val cache = view.drawingCache

  val frame = Rect()
  activity.window.decorView.getWindowVisibleDisplayFrame(frame)
  val top = frame.top

  val screenSize = getScreenSize(activity)
  // frame.top is where the visible area starts below the status bar; with a height of 1920 and a
  // top of 72, the crop keeps 1848 rows.
  val bitmap = Bitmap.createBitmap(cache, 0, top, screenSize[0], screenSize[1] - top)

  view.destroyDrawingCache()
  return bitmap
}
