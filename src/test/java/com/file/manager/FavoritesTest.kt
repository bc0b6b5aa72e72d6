/*
 * Checks under Robolectric the favorites screen. The favorites are stored in the settings before
 * the activity starts, and rows are inflated straight from the list's adapter. Long clicks and
 * clicks drive selection, and removal goes through the action mode's Remove item.
 */
package com.file.manager

import android.graphics.Color
import android.view.ActionMode
import android.widget.ListView
import android.widget.TextView
import com.file.manager.activities.FavoritesActivity
import com.file.manager.utils.config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(vararg favorites: String): FavoritesActivity {
        app.config.favorites = favorites.toSet()
        return Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
    }

    private val FavoritesActivity.list get() = findViewById<ListView>(R.id.favorites_list)!!

    /**
     * Builds a fresh row view for the position, so each check reads the adapter's current state
     * instead of a recycled view.
     */
    private fun FavoritesActivity.row(position: Int) = list.adapter.getView(position, null, list)

    private fun FavoritesActivity.shown() =
        (0 until list.adapter.count).map { row(it).findViewById<TextView>(R.id.manage_favorite_title).text.toString() }

    // Presses Remove in the contextual action bar that the action bar holds.
    private fun FavoritesActivity.pressRemove() {
        val mode = actionBar!!.javaClass.getDeclaredField("mActionMode").apply { isAccessible = true }.get(actionBar) as ActionMode
        mode.menu.performIdentifierAction(R.id.cab_remove, 0)
    }

    @Test
    fun listsTheStoredFavoritesInTheConfiguredTextColour() {
        app.config.textColor = Color.RED
        val activity = start("/b", "/a")
        // Favorites stored as /b, /a show sorted as /a, /b.
        assertEquals(listOf("/a", "/b"), activity.shown())
        assertEquals(Color.RED, activity.row(0).findViewById<TextView>(R.id.manage_favorite_title).currentTextColor)
    }

    @Test
    fun removesTheSelectedFavoritesFromTheListAndTheSettings() {
        val activity = start("/a", "/b", "/c")
        // A long click starts selection with row 0, and a click on row 2 adds it. Remove then
        // drops /a and /c from both the list and the settings.
        activity.row(0).performLongClick()
        activity.row(2).performClick()
        assertEquals(true, activity.row(2).isSelected)
        activity.pressRemove()
        assertEquals(listOf("/b"), activity.shown())
        assertEquals(setOf("/b"), app.config.favorites)
    }

    @Test
    fun aClickOnASelectedItemUnselectsIt() {
        val activity = start("/a", "/b")
        activity.row(0).performLongClick()
        // A second click on row 1 unselects it, while row 0 stays selected.
        activity.row(1).performClick()
        activity.row(1).performClick()
        assertEquals(false, activity.row(1).isSelected)
        assertEquals(true, activity.row(0).isSelected)
    }

    @Test
    fun removingTheLastFavoriteRefreshesTheScreen() {
        val activity = start("/a")
        val adapter = activity.list.adapter
        activity.row(0).performLongClick()
        // Starting selection keeps the same adapter. Removing the only favorite makes the activity
        // build a new, empty one.
        assertSame(adapter, activity.list.adapter)
        activity.pressRemove()
        assertNotSame(adapter, activity.list.adapter)
        assertEquals(0, activity.list.adapter.count)
        assertEquals(setOf<String>(), app.config.favorites)
    }
}
