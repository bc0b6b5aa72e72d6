/*
 * Checks under Robolectric the save-as, create-new and compress-as dialogs, the folder picker they
 * open, and the document-tree access request. Each test drives the latest shown AlertDialog: it
 * fills fields by view id and presses OK, then reads results from the callback, toasts and files
 * on disk. A dialog still showing after OK means the input was refused.
 */
package com.file.manager

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.file.manager.dialogs.CompressAsDialog
import com.file.manager.dialogs.CreateNewDialog
import com.file.manager.dialogs.SaveAsDialog
import com.file.manager.shell.FileOperator
import com.file.manager.shell.requestSafAccess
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val activity = Robolectric.buildActivity(BaseSimpleActivity::class.java).setup().get()
    private val internal = File(ToastUtils.getInternalStoragePath(activity)).apply { mkdirs() }

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!

    /**
     * Presses OK and then runs the main looper, so work posted by the click handler finishes
     * before the assertions.
     */
    private fun AlertDialog.ok(): AlertDialog {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun saveAsReturnsTheSamePathOrANewEmptyFile() {
        val path = File(internal, "notes.txt").apply { writeText("kept") }.absolutePath
        var saved: String? = null
        SaveAsDialog(activity, path) { saved = it }
        // Pressing OK with the name untouched closes the dialog and returns the original path.
        assertFalse(latest().ok().isShowing)
        assertEquals(path, saved)

        SaveAsDialog(activity, path) { saved = it }
        // A new name and extension give copy.md next to the source, created empty.
        latest().text(R.id.save_as_name).text = "copy"
        latest().text(R.id.save_as_extension).text = "md"
        latest().ok()
        assertEquals(File(internal, "copy.md").absolutePath, saved)
        assertEquals(0L, File(saved!!).length())

        SaveAsDialog(activity, path) { saved = it }
        latest().text(R.id.save_as_name).text = "plain"
        // An empty extension leaves no trailing dot.
        latest().text(R.id.save_as_extension).text = ""
        latest().ok()
        assertEquals(File(internal, "plain").absolutePath, saved)
    }

    @Test
    fun saveAsRefusesTakenAndInvalidNamesAndKeepsTheDialogOpen() {
        File(internal, "taken.txt").createNewFile()
        var saved: String? = null
        SaveAsDialog(activity, File(internal, "notes.txt").absolutePath) { saved = it }
        val dialog = latest()
        // The extension field keeps txt from notes.txt, so "taken" collides with taken.txt.
        dialog.text(R.id.save_as_name).text = "taken"
        dialog.ok()
        assertEquals(activity.getString(R.string.name_taken), toast())
        dialog.text(R.id.save_as_name).text = "a/b"
        dialog.ok()
        assertEquals(activity.getString(R.string.invalid_name), toast())
        assertTrue(dialog.isShowing)

        // The source sits in a folder that does not exist, so creating the new file fails: the
        // dialog stays open and the callback is never called.
        SaveAsDialog(activity, File(internal, "missing/notes.txt").absolutePath) { saved = it }
        latest().text(R.id.save_as_name).text = "other"
        latest().ok()
        assertEquals(activity.getString(R.string.unknown_error_occurred), toast())
        assertTrue(latest().isShowing)
        assertNull(saved)
    }

    @Test
    fun saveAsSplitsTheNameAtTheLastDotAfterTheFirstCharacter() {
        // The name splits at its last dot: a.tar.gz gives a.tar and gz. The only dot in .bashrc is
        // its first character, so that name stays whole with no extension.
        SaveAsDialog(activity, "$internal/a.tar.gz") {}
        assertEquals("a.tar", latest().text(R.id.save_as_name).text.toString())
        assertEquals("gz", latest().text(R.id.save_as_extension).text.toString())
        SaveAsDialog(activity, "$internal/.bashrc") {}
        assertEquals(".bashrc", latest().text(R.id.save_as_name).text.toString())
        assertEquals("", latest().text(R.id.save_as_extension).text.toString())
    }

    @Test
    fun saveAsStartsFromADefaultNameInInternalStorage() {
        var saved: String? = null
        // An empty path starts from a generated name with a txt extension inside internal storage.
        SaveAsDialog(activity, "") { saved = it }
        assertEquals("txt", latest().text(R.id.save_as_extension).text.toString())
        latest().ok()
        assertEquals(internal.absolutePath, File(saved!!).parent)
        assertTrue(saved!!.endsWith(".txt"))
    }

    /**
     * Returns null when the dialog never called back, which the refused-name test relies on.
     */
    private fun createNew(path: String, name: String, folder: Boolean): Boolean? {
        var result: Boolean? = null
        CreateNewDialog(activity, path) { result = it }
        latest().text(R.id.new_item_name).text = name
        latest().findViewById<RadioGroup>(R.id.radio_group)!!.check(if (folder) R.id.create_new_folder else R.id.create_new_file)
        latest().ok()
        return result
    }

    @Test
    fun createNewMakesFoldersAndFilesInsideAndOutsideInternalStorage() {
        assertEquals(true, createNew(internal.absolutePath, "docs", folder = true))
        assertTrue(File(internal, "docs").isDirectory)
        assertEquals(true, createNew(internal.absolutePath, "a.txt", folder = false))
        assertTrue(File(internal, "a.txt").isFile)

        // filesDir lies outside internal storage. A file is created there too, while a missing
        // parent folder reports false.
        val outside = File(activity.filesDir, "outside").apply { mkdirs() }
        assertEquals(true, createNew(outside.absolutePath, "b.txt", folder = false))
        assertTrue(File(outside, "b.txt").isFile)
        assertEquals(false, createNew("${outside.absolutePath}/missing", "c.txt", folder = false))
    }

    @Test
    fun requestSafAccessReportsWhetherTheTreeWasGranted() {
        val results = ArrayList<Boolean>()
        val callback = object : FileOperator.CreateFileCallback {
            override fun onComplete(success: Boolean) {
                results.add(success)
            }
        }
        val tree = Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/sd"))
        // The same callback answers twice, first a cancelled result and then a granted one, giving
        // false and true in that order.
        listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK).forEach { resultCode ->
            activity.requestSafAccess("/storage/sd/docs", callback)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            // receiveResult feeds the result back to the activity, which runs the resultCallback
            // set by requestSafAccess.
            shadowOf(activity).receiveResult(request.intent, resultCode, tree)
        }
        assertEquals(listOf(false, true), results)
    }

    @Test
    fun createNewRefusesAnEmptyName() {
        // A blank name is refused with a toast and no callback, and the dialog stays open.
        assertNull(createNew(internal.absolutePath, "  ", folder = true))
        assertEquals(activity.getString(R.string.empty_name), toast())
        assertTrue(latest().isShowing)
    }

    @Test
    fun compressAsProposesTheSourceNameAndCallsBackWithTheDestination() {
        val source = File(internal, "photos.zip").apply { createNewFile() }
        var destination: String? = null
        CompressAsDialog(activity, source.absolutePath) { destination = it }
        // The proposed name drops the source's extension. OK returns the folder path plus the
        // typed name without creating anything, since the folder listing is unchanged.
        assertEquals("photos", latest().text(R.id.file_name).text.toString())
        latest().text(R.id.file_name).text = "archive"
        val before = internal.list()!!.toSet()
        latest().ok()
        assertEquals(File(internal, "archive").absolutePath, destination)
        assertEquals(before, internal.list()!!.toSet())

        val folder = File(internal, "v1.2").apply { mkdirs() }
        CompressAsDialog(activity, folder.absolutePath) {}
        // For a folder the whole name is kept, dot included.
        assertEquals("v1.2", latest().text(R.id.file_name).text.toString())
    }

    @Test
    fun compressAsRefusesEmptyInvalidAndTakenNames() {
        CompressAsDialog(activity, File(internal, "photos").absolutePath) {}
        val dialog = latest()
        // Each name fails for its own reason: it is empty, it contains a colon, or it matches an
        // existing entry.
        listOf("" to R.string.filename_cannot_be_empty, "a:b" to R.string.invalid_name, "photos" to R.string.name_taken).forEach { (name, message) ->
            File(internal, "photos").mkdirs()
            dialog.text(R.id.file_name).text = name
            dialog.ok()
            assertEquals(activity.getString(message), toast())
        }
        assertTrue(dialog.isShowing)
    }

    @Test
    fun thePathFieldPicksAFolderForTheDialog() {
        File(internal, "work/.hidden").mkdirs()
        File(internal, "work/visible").mkdirs()
        var saved: String? = null
        SaveAsDialog(activity, File(internal, "notes.txt").absolutePath) { saved = it }
        val saveAs = latest()
        saveAs.text(R.id.save_as_path).performClick()
        val picker = latest()
        // Hidden folders are left out, so the listing holds ".." and work.
        assertEquals(listOf("..", "work"), (0 until picker.listView.count).map { picker.listView.adapter.getItem(it) })
        // Item 1 is work, since ".." takes index 0. The picker then shows a new dialog for that
        // folder.
        shadowOf(picker).clickOnItem(1)
        val inWork = latest()
        assertEquals(listOf("..", "visible"), (0 until inWork.listView.count).map { inWork.listView.adapter.getItem(it) })
        inWork.ok()
        // The path field shows internal storage by its label, followed by the relative folder.
        assertEquals(activity.getString(R.string.internal) + "/work", saveAs.text(R.id.save_as_path).text.toString())
        saveAs.ok()
        // The save then targets the picked folder and keeps the original name.
        assertEquals(File(internal, "work/notes.txt").absolutePath, saved)

        CompressAsDialog(activity, File(internal, "notes.txt").absolutePath) {}
        val compressAs = latest()
        compressAs.text(R.id.file_path).performClick()
        shadowOf(latest()).clickOnItem(1)
        latest().ok()
        assertEquals(activity.getString(R.string.internal) + "/work", compressAs.text(R.id.file_path).text.toString())

        SaveAsDialog(activity, File(internal, "work/notes.txt").absolutePath) {}
        // Ticking the show-hidden box makes the picker list .hidden, which sorts before visible.
        latest().findViewById<CheckBox>(R.id.showHidden_fsHolder)!!.isChecked = true
        latest().text(R.id.save_as_path).performClick()
        assertEquals(listOf("..", ".hidden", "visible"), (0 until latest().listView.count).map { latest().listView.adapter.getItem(it) })
    }
}
