// Stand-in for androidx.appcompat's SearchView (Google's Maven repository is not reached here):
// the framework SearchView, taking the listener type that the editor implements.
package androidx.appcompat.widget

import android.content.Context

class SearchView(context: Context) : android.widget.SearchView(context) {

    interface OnQueryTextListener {
        fun onQueryTextSubmit(query: String): Boolean
        fun onQueryTextChange(newText: String): Boolean
    }

    /**
     * Takes no null, unlike androidx's SearchView, where null removes the listener.
     */
    fun setOnQueryTextListener(listener: OnQueryTextListener) {
        super.setOnQueryTextListener(object : android.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String) = listener.onQueryTextSubmit(query)

            override fun onQueryTextChange(newText: String) = listener.onQueryTextChange(newText)
        })
    }
}
