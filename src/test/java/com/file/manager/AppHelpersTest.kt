/*
 * Checks under Robolectric the activity helpers that open, share and hide paths, and the persisted
 * settings. Each test gets a fresh activity with the internal storage folder created. It reads the
 * next started intent from the shadow activity and compares content URIs with the provider form
 * built from the file's canonical path.
 */
package com.file.manager

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.file.manager.shell.AppConfig
import com.file.manager.utils.config
import com.file.manager.utils.isPathOnRoot
import com.file.manager.utils.openPath
import com.file.manager.utils.setAs
import com.file.manager.utils.sharePaths
import com.file.manager.utils.toggleItemVisibility
import com.file.manager.utils.tryOpenPathIntent
import com.same.commons.activities.BaseSimpleActivity
import com.same.commons.utils.ToastUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppHelpersTest {
    private val activity = Robolectric.buildActivity(BaseSimpleActivity::class.java).setup().get()
    private val internal = File(ToastUtils.getInternalStoragePath(activity)).apply { mkdirs() }

    /**
     * Pops the next intent the activity started, or null when none was started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Chooser intents wrap the real intent in EXTRA_INTENT.
     */
    private fun Intent.inner() = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    private fun providerUri(file: File) = Uri.parse("content://com.manager.file.pro.provider/root" + file.canonicalPath)

    @Test
    fun anApkOpensDirectlyThroughTheFileProvider() {
        val apk = File(internal, "app.apk")
        activity.tryOpenPathIntent(apk.absolutePath, false)
        // With no app registered for the view intent, nothing starts and the no_app_found toast
        // shows.
        assertNull(started())
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast())

        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW).setDataAndType(providerUri(apk), "*/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "installer"; name = "Installer" } })
        activity.tryOpenPathIntent(apk.absolutePath, false)
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(providerUri(apk), intent.data)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun otherPathsOpenWithTheMimeFilterOfTheirTypeCode() {
        val photo = File(internal, "photo.jpg")
        activity.tryOpenPathIntent(photo.absolutePath, true, 2)
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(providerUri(photo), chooser.inner().data)
        assertEquals("image/*", chooser.inner().type)

        activity.openPath(photo.absolutePath, false, 3)
        val viewer = started()
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("audio/*", viewer.type)
    }

    @Test
    fun shareAndSetAsStartTheirIntents() {
        val a = File(internal, "a.txt")
        val b = File(internal, "b.txt")
        // One path is shared through ACTION_SEND with EXTRA_STREAM; several paths go through
        // ACTION_SEND_MULTIPLE with the URIs in the same order.
        activity.sharePaths(arrayListOf(a.absolutePath))
        val one = started().inner()
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals(providerUri(a), one.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        activity.sharePaths(arrayListOf(a.absolutePath, b.absolutePath))
        val many = started().inner()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.action)
        assertEquals(listOf(providerUri(a), providerUri(b)), many.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))

        activity.setAs(a.absolutePath)
        val setAs = started().inner()
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.action)
        assertEquals(providerUri(a), setAs.data)
    }

    @Test
    fun toggleItemVisibilityRenamesToAndFromADotName() {
        val file = File(internal, "a..").apply { createNewFile() }
        var reported: String? = null
        // Hiding "a.." is expected to drop the trailing dots and add a leading one, giving ".a",
        // and to rename the file on disk.
        activity.toggleItemVisibility(file.absolutePath, true) { reported = it }
        assertEquals("$internal/.a", reported)
        assertTrue(File(reported!!).exists())
        assertFalse(file.exists())

        // Hiding a name that already starts with a dot reports the path unchanged.
        activity.toggleItemVisibility(reported!!, true) { reported = "$it unchanged" }
        assertEquals("$internal/.a unchanged", reported)

        activity.toggleItemVisibility("$internal/.a", false) { reported = it }
        assertEquals("$internal/a", reported)
        assertTrue(File(internal, "a").exists())
    }

    @Test
    fun settingsPersistAndDecideWhichPathsAreRoot() {
        activity.config.rootPath = "/data/local"
        activity.config.textColor = 42
        // A fresh lookup reads back what the setters stored.
        val again = AppConfig.getInstance(activity.applicationContext)
        assertEquals("/data/local", again.rootPath)
        assertEquals(42, again.textColor)

        // With rootPath set to /data/local, /system/bin counts as a root path, while a folder
        // under /data/local and one under internal storage do not.
        assertTrue(activity.isPathOnRoot("/system/bin"))
        assertFalse(activity.isPathOnRoot("/data/local/tmp"))
        assertFalse(activity.isPathOnRoot("$internal/Music"))
    }
}
