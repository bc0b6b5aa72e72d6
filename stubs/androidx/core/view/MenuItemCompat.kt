// Stand-in for androidx.core's MenuItemCompat (Google's Maven repository is not reached here):
// hands the expand listener on to the framework MenuItem.
package androidx.core.view

import android.view.MenuItem

object MenuItemCompat {

    interface OnActionExpandListener {
        fun onMenuItemActionExpand(item: MenuItem?): Boolean
        fun onMenuItemActionCollapse(item: MenuItem?): Boolean
    }

    @JvmStatic
    fun setOnActionExpandListener(item: MenuItem?, listener: OnActionExpandListener) {
        item?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem) = listener.onMenuItemActionExpand(item)

            override fun onMenuItemActionCollapse(item: MenuItem) = listener.onMenuItemActionCollapse(item)
        })
    }
}
