package com.file.manager.shell

import c.d.a.b.b_2
import com.file.manager.favorites.FileEntry
import com.same.commons.extensions.isNumeric
import com.same.commons.models.SizeItem
import kotlin.k.b.ha

// Collects the command's output lines and assigns the parsed sizes to the items whose size is not yet computed
class SizeLineParser(private val lines: ArrayList<String>, private val items: ArrayList<FileEntry>, private val callback: (path: String, items: ArrayList<FileEntry>) -> Unit, private val path: String, private val sizeRef: ha.h, id: Int, vararg commands: String) : b_2(id, *commands) {

    override fun a(id: Int, line: String) {
        lines.add(line)
        super.a(id, line)
    }

    override fun a(id: Int, exitCode: Int) {
        // idx counts only unsized items, so the n-th output line belongs to the n-th item still
        // lacking a size.
        items.filter { item -> !item.isSizeComputed() }.forEachIndexed { idx, item ->
            var sizeItem: SizeItem = item
            val line = lines[idx]
            // Empty and "0" lines leave the size unset; the length check keeps the substring in
            // range.
            if (!line.isNullOrEmpty() && (line != "0") && (line.length >= sizeItem.getPrefix().length)) {

                val subStr = line.substring(sizeItem.getPrefix().length)
                // Only the first token after the prefix is read; a non-numeric token leaves the
                // size unchanged.
                val size = subStr.trim().toString().split(" ")[0]
                if (size.isNumeric()) {
                    sizeItem.setSize(size.toLong())
                }
            }
        }
        callback(path, items)
        super.a(id, exitCode)
    }

}
