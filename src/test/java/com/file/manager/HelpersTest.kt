/*
 * Checks under Robolectric the keyboard-height watchers, toast helpers, resource lookups, file,
 * date and screen helpers, and background-process helpers. The xhdpi qualifier fixes density at 2
 * and the 400 by 600 dp screen at 800 by 1200 pixels, and the screen tests rely on these numbers.
 * A custom content view lets a test pick the visible frame height and fire a global layout.
 */
package com.file.manager

import android.app.ActivityManager
import android.content.Context
import android.graphics.Rect
import android.view.View
import com.file.manager.activities.KeyBoardHeightUtils
import com.file.manager.favorites.KeyboardHeightUtils
import com.file.manager.favorites.captureContentArea
import com.file.manager.favorites.captureScreen
import com.file.manager.favorites.createFile
import com.file.manager.favorites.daysBetween
import com.file.manager.favorites.dpToPx
import com.file.manager.favorites.ensureDirectory
import com.file.manager.favorites.fileExists
import com.file.manager.favorites.formatDate
import com.file.manager.favorites.formatEndOfDay
import com.file.manager.favorites.formatStartOfDay
import com.file.manager.favorites.getContentOffset
import com.file.manager.favorites.getDaysInMonth
import com.file.manager.favorites.getIdRes
import com.file.manager.favorites.getLayoutRes
import com.file.manager.favorites.getRunningPackages
import com.file.manager.favorites.getScreenSize
import com.file.manager.favorites.getStatusBarHeight
import com.file.manager.favorites.getStringRes
import com.file.manager.favorites.getStyleableRes
import com.file.manager.favorites.getWeekdayOfFirstDay
import com.file.manager.favorites.getWeekdayOfLastDay
import com.file.manager.favorites.getYearDelta
import com.file.manager.favorites.getYearGap
import com.file.manager.favorites.isExistingDirectory
import com.file.manager.favorites.isExistingFile
import com.file.manager.favorites.killBackgroundPackages
import com.file.manager.favorites.parseDate
import com.file.manager.favorites.pxToDp
import com.file.manager.favorites.pxToSp
import com.file.manager.favorites.spToPx
import com.same.commons.activities.BaseSimpleActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h600dp-xhdpi")
class HelpersTest {
    private val activity = Robolectric.buildActivity(BaseSimpleActivity::class.java).setup().get()

    // A content view whose visible height the test sets, as a keyboard would shrink it.
    private val content = object : View(activity) {
        var visibleHeight = 0

        override fun getWindowVisibleDisplayFrame(outRect: Rect) = outRect.set(0, 0, 800, visibleHeight)
    }.also { activity.setContentView(it) }

    private fun layoutWithVisibleHeight(height: Int) {
        // Sets the height the view reports, then dispatches a global layout so the listeners
        // recompute.
        content.visibleHeight = height
        content.viewTreeObserver.dispatchOnGlobalLayout()
    }

    @Test
    fun keyboardChangesAreReportedAsShownOrHidden() {
        val events = ArrayList<String>()
        // Both watcher classes listen to the same layout changes and append to one list, so the
        // expected order interleaves them.
        KeyBoardHeightUtils(activity, object : KeyBoardHeightUtils.KeyBoardHeightListener {
            override fun onKeyBoardShow(height: Int, v: View?) { events.add("shown $height") }
            override fun onKeyBoardHide(height: Int, v: View?) { events.add("hidden $height") }
        })
        KeyboardHeightUtils(activity, object : KeyboardHeightUtils.KeyboardHeightListener {
            override fun onKeyboardShown(height: Int, view: View?) { events.add("Shown $height") }
            override fun onKeyboardHidden(height: Int, view: View?) { events.add("Hidden $height") }
        })
        val root = content.rootView.height
        // Half the root height shows the keyboard with height root / 2. Repeating it adds no
        // event, and a visible height of seven eighths of the root reports hidden with the full
        // root height.
        layoutWithVisibleHeight(root / 2)
        layoutWithVisibleHeight(root / 2)
        layoutWithVisibleHeight(root - root / 8)
        assertEquals(listOf("shown ${root / 2}", "Shown ${root / 2}", "hidden $root", "Hidden $root"), events)
    }

    @Test
    fun toastsAreShortOrLongWithMessageFormatArguments() {
        val utils = KeyBoardHeightUtils(activity, object : KeyBoardHeightUtils.KeyBoardHeightListener {
            override fun onKeyBoardShow(height: Int, v: View?) {}
            override fun onKeyBoardHide(height: Int, v: View?) {}
        })
        // Arguments are filled into the pattern MessageFormat-style, so {0} and {1} become 2 and
        // 3.
        utils.showShort(activity, "Copied {0} of {1}", 2, 3)
        assertEquals("Copied 2 of 3", ShadowToast.getTextOfLatestToast())
        utils.showLong(activity as Context, R.string.name_taken)
        assertEquals(activity.getString(R.string.name_taken), ShadowToast.getTextOfLatestToast())
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)

        val other = KeyboardHeightUtils(activity, object : KeyboardHeightUtils.KeyboardHeightListener {
            override fun onKeyboardShown(height: Int, view: View?) {}
            override fun onKeyboardHidden(height: Int, view: View?) {}
        })
        other.showLong(activity, R.string.save_as, "x")
        assertEquals(activity.getString(R.string.save_as), ShadowToast.getTextOfLatestToast())
        // An empty message shows no toast, so the count stays at three after the three earlier
        // calls.
        other.showShort(activity, "")
        assertEquals(3, ShadowToast.shownToastCount())

        // Non-activity contexts post the toast to the main thread.
        utils.showShort(activity.application as Context, R.string.ok)
        utils.showLong(activity.applicationContext, "from a service")
        other.showLong(activity.application as Context, "from the application")
        // Idling the main looper runs the posted toasts and brings the count to six; the last one
        // is the application's message.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(6, ShadowToast.shownToastCount())
        assertEquals("from the application", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resourcesAreLookedUpByNameAndTypeWithZeroForNone() {
        // Identifiers are found by name within the string, layout and id types. An unknown id
        // gives 0, while an unknown styleable name is expected to throw NullPointerException.
        assertEquals(R.string.ok, getStringRes(activity, "ok"))
        assertEquals(R.layout.dialog_save_as, getLayoutRes(activity, "dialog_save_as"))
        assertEquals(0, getIdRes(activity, "no_such_id"))
        assertThrows(NullPointerException::class.java) { getStyleableRes(activity, "no_such_styleable") }
    }

    @Test
    fun fileAndFolderHelpers() {
        val dir = File(activity.filesDir, "a/b")
        // A null file counts as absent.
        assertFalse(fileExists(null))
        assertTrue(ensureDirectory(dir))
        assertTrue(isExistingDirectory(dir))
        val file = File(dir, "c/d.txt")
        // createFile also makes the missing c folder, and calling it again on an existing file
        // still returns true.
        assertTrue(createFile(file))
        assertTrue(isExistingFile(file))
        assertTrue(createFile(file))
        // Three cases give false: asking for a folder where a file stands, a file where a folder
        // stands, or a file from a bare relative name.
        assertFalse(ensureDirectory(file))
        assertFalse(createFile(dir))
        assertFalse(createFile(File("bare")))
    }

    @Test
    fun dateHelpers() {
        val date = parseDate("2024-02-29 13:45:00")!!
        // A day that does not exist, a leap day in a non-leap year, parses to null, so parsing is
        // strict.
        assertNull(parseDate("2023-02-29 00:00:00"))
        assertEquals("2024-02-29", formatDate(date, "yyyy-MM-dd"))
        // Start and end of day keep the date and set the time to the first and the last second.
        assertEquals("2024-02-29 00:00:00", formatStartOfDay(setTime = "2024-02-29 13:45:00"))
        assertEquals("2024-02-29 23:59:59", formatEndOfDay(setTime = "2024-02-29 13:45:00"))
        // Year delta and gap count calendar years across a year boundary only one day apart,
        // signed by order. An invalid month gives -1.
        assertEquals(1, getYearDelta("2020-12-31", "2021-01-01"))
        assertEquals(-1, getYearGap("2021-01-01", "2020-12-31"))
        assertEquals(-1, getYearDelta("2020-13-01", "2021-01-01"))
        // From 13:45 to 01:45 two days later is 36 hours, counted as 1 whole day, and as -1 when
        // reversed.
        assertEquals(1L, daysBetween(date, parseDate("2024-03-02 01:45:00")!!))
        assertEquals(-1L, daysBetween(parseDate("2024-03-02 01:45:00")!!, date))
        assertEquals(29, getDaysInMonth(2024, 2))
        // A 29-day month starts and ends on the same weekday, since its last day comes exactly
        // four weeks after its first.
        assertEquals(Calendar.THURSDAY, getWeekdayOfFirstDay(2024, 2))
        assertEquals(Calendar.THURSDAY, getWeekdayOfLastDay(2024, 2))
        assertEquals(2024, com.file.manager.utils.getYear(date))
        // getMonth is 1-based: February gives 2.
        assertEquals(2, com.file.manager.utils.getMonth(date))
    }

    @Test
    fun screenHelpers() {
        // At density 2, dp and sp double and pixels halve, so 10 becomes 20 and 5.
        assertEquals(20, dpToPx(activity, 10f))
        assertEquals(5, pxToDp(activity, 10f))
        assertEquals(20, spToPx(activity, 10f))
        assertEquals(5, pxToSp(activity, 10f))
        val size = getScreenSize(activity)
        assertArrayEquals(intArrayOf(800, 1200), size)
        assertTrue(getStatusBarHeight(activity) > 0)
        // The content offset is the content view's top minus the status bar height.
        assertEquals(content.rootView.findViewById<View>(android.R.id.content).top - getStatusBarHeight(activity), getContentOffset(activity, activity))
        assertEquals(size[1], captureScreen(activity)!!.height)
        val top = Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }.top
        // The content capture leaves out the part above the visible frame's top, while the screen
        // capture keeps the full 1200-pixel height.
        assertEquals(size[1] - top, captureContentArea(activity)!!.height)
    }

    @Test
    fun backgroundProcessesAreListedAndOnlyStoppedOnesReported() {
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { pkgList = arrayOf("a", "b") }))
        // Packages of every running process are gathered into one set.
        assertEquals(setOf("a", "b"), getRunningPackages(activity))
        assertEquals(setOf<String>(), killBackgroundPackages(activity))
        // The shadow keeps the last package passed to killBackgroundProcesses, so b, the last in
        // the list, was asked to stop, while no package is reported as stopped.
        assertEquals("b", shadowOf(manager).backgroundPackage)
    }
}
