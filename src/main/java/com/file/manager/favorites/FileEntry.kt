/*
 * Holds a path and the size later written back for it, with -1 meaning not yet computed.
 */
package com.file.manager.favorites

import com.same.commons.models.SizeItem

/**
 * A file whose size a size command computes: its output line for this file starts with the path.
 */
class FileEntry(val path: String) : SizeItem {
    var fileSize = -1L
        private set

    fun isSizeComputed() = fileSize >= 0

    override fun getPrefix() = path

    override fun setSize(size: Long) {
        fileSize = size
    }
}
