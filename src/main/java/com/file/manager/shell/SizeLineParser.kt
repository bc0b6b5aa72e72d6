/*
 * Buffers each output line from the line override; on the exit-code override, pairs the buffered
 * lines by position with the items whose size is not yet computed, then passes path and items to
 * the callback before delegating to the superclass.
 */
package com.file.manager.shell

import c.d.a.b.b_2
import com.file.manager.favorites.FileEntry
import com.same.commons.extensions.isNumeric
import kotlin.jvm.internal.Ref

// Collects the command's output lines and assigns the parsed sizes to the items whose size is not yet computed
class SizeLineParser(private val lines: ArrayList<String>, private val items: ArrayList<FileEntry>, private val callback: (path: String, items: ArrayList<FileEntry>) -> Unit, private val path: String, private val sizeRef: Ref.LongRef, id: Int, vararg commands: String) : b_2(id, *commands) {

    override fun a(id: Int, line: String) {
        lines.add(line)
        super.a(id, line)
    }

    override fun a(id: Int, exitCode: Int) {
        // The n-th unsized item reads the n-th buffered line, so lines must arrive in that same
        // order and number at least as many as those items.
        items.filter { item -> !item.isSizeComputed() }.forEachIndexed { idx, item ->
            val line = lines[idx]
            if (line.isNotEmpty() && (line != "0") && (line.length >= item.getPrefix().length)) {

                val subStr = line.substring(item.getPrefix().length)
                // After the item's prefix is cut off, the first space-separated token is the size,
                // e.g. "4096 x" gives 4096; a non-numeric token leaves the item unchanged.
                val size = subStr.trim().split(" ")[0]
                if (size.isNumeric()) {
                    item.setSize(size.toLong())
                }
            }
        }
        callback(path, items)
        super.a(id, exitCode)
    }

}
