// Stand-in for the commons library (com.same.commons), which no registry serves.
package com.same.commons.interfaces

interface RefreshRecyclerViewListener {
    fun refreshItems()
}
