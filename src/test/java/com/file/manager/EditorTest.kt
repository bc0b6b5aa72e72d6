/*
 * Checks under Robolectric the text editor ReadTextActivity: loading from file, content and
 * extra-path intents, load failures, the storage permission answer, search highlighting, saving
 * and open-with. open grants the storage permission unless told not to, builds the activity and
 * idles the main looper so loading finishes. notes writes a fresh notes.txt in internal storage.
 */
package com.file.manager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.text.style.BackgroundColorSpan
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.file.manager.activities.ReadTextActivity
import com.file.manager.utils.config
import com.same.commons.utils.ToastUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The permission tests skip the grant and answer the request by hand.
     */
    private fun open(intent: Intent, grant: Boolean = true): ReadTextActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(ReadTextActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun view(file: File) = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))

    private fun notes(text: String) =
        File(ToastUtils.getInternalStoragePath(app), "notes.txt").apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * The editable text view that shows the loaded file.
     */
    private val ReadTextActivity.editor get() = findViewById<EditText>(R.id.read_text_view)!!

    @Test
    fun opensTheFileInTheConfiguredTextColour() {
        app.config.textColor = Color.BLUE
        val activity = open(view(notes("hello")))
        assertEquals("hello", activity.editor.text.toString())
        assertEquals(Color.BLUE, activity.editor.currentTextColor)

        // A content URI of the app's own provider, made of its root plus the absolute path, loads
        // the same file.
        val content = Uri.parse("content://com.manager.file.pro.provider/root" + notes("served").absolutePath)
        assertEquals("served", open(Intent(Intent.ACTION_VIEW, content)).editor.text.toString())
    }

    @Test
    fun loadFailures() {
        // A missing file leaves the editor empty and the screen open, with the unknown-error
        // toast. An intent with no data closes the screen.
        val missing = open(view(File("/missing/notes.txt")))
        assertEquals("", missing.editor.text.toString())
        assertFalse(missing.isFinishing)
        assertEquals(app.getString(R.string.unknown_error_occurred), ShadowToast.getTextOfLatestToast())

        assertTrue(open(Intent()).isFinishing)

        // A content URI that no provider serves also closes the screen, with a toast starting "An
        // error occurred".
        val unreadable = open(Intent(Intent.ACTION_VIEW, Uri.parse("content://nobody/notes.txt")))
        assertTrue(unreadable.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occurred"))
    }

    @Test
    fun thePermissionAnswerLoadsTheExtraPathOrClosesTheScreen() {
        val path = notes("from the extra").absolutePath
        val extra = Intent().putExtra("real_file_path_2", path)
        // Without the permission nothing loads until the answer for request code 2 arrives. A
        // grant then loads the path from the real_file_path_2 extra.
        val granted = open(extra, grant = false)
        assertEquals("", granted.editor.text.toString())
        granted.onRequestPermissionsResult(2, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("from the extra", granted.editor.text.toString())

        val denied = open(extra, grant = false)
        // A denial finishes the activity.
        denied.onRequestPermissionsResult(2, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(denied.isFinishing)
    }

    @Test
    fun searchHighlightsMatchesOfTwoOrMoreCharacters() {
        val activity = open(view(notes("Alpha beta ALPHA")))
        // The appended " al" makes three case-insensitive matches of "al": Alpha, ALPHA and al.
        activity.editor.append(" al")
        val item = Launcher.windowMenu(activity).findItem(R.id.search)
        item.expandActionView()
        val search = item.actionView as SearchView
        fun highlights() = activity.editor.text.getSpans(0, activity.editor.length(), BackgroundColorSpan::class.java).size

        search.setQuery("al", false)
        assertEquals(3, highlights())
        // A one-character query highlights nothing. Collapsing the search view removes the spans
        // and leaves the text unchanged.
        search.setQuery("a", false)
        assertEquals(0, highlights())
        search.setQuery("alpha", false)
        item.collapseActionView()
        assertEquals(0, highlights())
        assertEquals("Alpha beta ALPHA al", activity.editor.text.toString())
    }

    @Test
    fun saveWritesTheEditedTextThroughTheSaveAsDialog() {
        val file = notes("old text")
        val activity = open(view(file))
        activity.editor.setText("new text")
        // The save menu item opens the save-as dialog, filled in from the opened file, and OK
        // overwrites that file with the edited text.
        shadowOf(activity).clickMenuItem(R.id.menu_save)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.internal), dialog.findViewById<TextView>(R.id.save_as_path)!!.text.toString())
        assertEquals("notes", dialog.findViewById<EditText>(R.id.save_as_name)!!.text.toString())
        assertEquals("txt", dialog.findViewById<EditText>(R.id.save_as_extension)!!.text.toString())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("new text", file.readText())
    }

    @Test
    fun openWithStartsAChooserForTheFile() {
        val activity = open(view(notes("hello")))
        shadowOf(activity).clickMenuItem(R.id.menu_open_with)
        // The chooser wraps a text/plain view intent whose URI goes through the app's provider.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val viewIntent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, viewIntent.action)
        assertTrue(viewIntent.data.toString(), viewIntent.data.toString().startsWith("content://com.manager.file.pro.provider/"))
        assertEquals("text/plain", viewIntent.type)

        // Opening from the extra path instead of an intent URI still offers open-with.
        val fromExtra = open(Intent().putExtra("real_file_path_2", notes("hello").absolutePath))
        shadowOf(fromExtra).clickMenuItem(R.id.menu_open_with)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(fromExtra).nextStartedActivity.action)
    }
}
