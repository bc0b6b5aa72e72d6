/*
 * Drives two of the app's screens headlessly under Robolectric and prints what they show, taking
 * its input from JVM system properties. Each test runs its activity through its lifecycle with
 * setup(), then finds views by resource id and prints their text. The editor run sends
 * ReadTextActivity a VIEW intent on a file URI and lets the main looper run its queued work before
 * reading; windowMenu then pulls the options menu out of the window by reflection. The favorites
 * run stores the paths in config before FavoritesActivity is built.
 */
package com.file.manager

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Menu
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.file.manager.activities.FavoritesActivity
import com.file.manager.activities.ReadTextActivity
import com.file.manager.utils.config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the program under Robolectric, its host here, and prints what the screen shows:
 * `-Dtest=Launcher#editor -Dfile=PATH` opens the editor on a file as a VIEW intent;
 * `-Dtest=Launcher#favorites -Dfavorites=PATH,PATH` stores those favorites and opens their screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun editor() {
        // With no property the test prints the hint and returns, passing without building
        // anything.
        val path = System.getProperty("file") ?: return println("Give the file with -Dfile=PATH")
        // With write storage granted on the shadow application, permission checks succeed and no
        // request dialog is left waiting for an answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(File(path).absoluteFile))
        val activity = Robolectric.buildActivity(ReadTextActivity::class.java, intent).setup().get()
        // Runs everything queued on the main looper so that posted work has finished before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("Editor text:\n" + activity.findViewById<EditText>(R.id.read_text_view).text)
        val menu = windowMenu(activity)
        println("Menu: " + (0 until menu.size()).joinToString { menu.getItem(it).title })
    }

    @Test
    fun favorites() {
        val favorites = System.getProperty("favorites") ?: return println("Give the favorites with -Dfavorites=PATH,PATH")
        // Duplicates collapse and empty parts stay: "a,b,a" gives {a, b}, and "a," gives {a, ""}.
        RuntimeEnvironment.getApplication().config.favorites = favorites.split(',').toSet()
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.favorites_list)
        println("Favorites:")
        (0 until list.adapter.count).forEach {
            // A null convertView makes the adapter build a new row view for each position.
            println(list.adapter.getView(it, null, list).findViewById<TextView>(R.id.manage_favorite_title).text)
        }
    }

    companion object {
        // The options menu that the activity's window holds, as the action bar shows it.
        fun windowMenu(activity: android.app.Activity): Menu {
            // Feature 0 is Window.FEATURE_OPTIONS_PANEL; with required set to false the call gives
            // null when no panel exists, and the !! below turns that into a NullPointerException.
            val getPanelState = activity.window.javaClass.getDeclaredMethod("getPanelState", Int::class.java, Boolean::class.java)
            getPanelState.isAccessible = true
            val panel = getPanelState.invoke(activity.window, 0, false)!!
            return panel.javaClass.getDeclaredField("menu").apply { isAccessible = true }.get(panel) as Menu
        }
    }
}
