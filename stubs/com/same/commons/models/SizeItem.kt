// Stand-in for the commons library (com.same.commons), which no registry serves: an item whose
// size a size command's output line gives, after the item's prefix.
package com.same.commons.models

interface SizeItem {
    fun getPrefix(): String
    fun setSize(size: Long)
}
