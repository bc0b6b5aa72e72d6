/*
 * Shows the stored favorites as a sorted list and rebuilds it whenever the adapter asks for a
 * refresh, because the activity passes itself as the adapter's refresh listener.
 */
package com.file.manager.activities

import android.os.Bundle
import com.file.manager.R
import com.file.manager.favorites.ManageFavoritesAdapter
import com.file.manager.utils.config
import com.same.commons.activities.BaseSimpleActivity
import com.same.commons.interfaces.RefreshRecyclerViewListener
import kotlinx.android.synthetic.main.activity_favorites.*

/**
 * Lists the stored favorites; selected ones can be removed.
 */
class FavoritesActivity : BaseSimpleActivity(), RefreshRecyclerViewListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        refreshItems()
    }

    override fun refreshItems() {
        // Each refresh rereads the settings and replaces the adapter with a new one over a sorted,
        // mutable copy.
        favorites_list.adapter = ManageFavoritesAdapter(this, ArrayList(config.favorites.sorted()), this, favorites_list) {}
    }
}
