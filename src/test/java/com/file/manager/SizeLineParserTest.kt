/*
 * Feeds made-up output lines to SizeLineParser the way the root shell would, then checks the sizes
 * written into the FileEntry items and the path and list passed to the callback when the command
 * ends.
 */
package com.file.manager

import com.file.manager.favorites.FileEntry
import com.file.manager.shell.SizeLineParser
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SizeLineParserTest {
    /**
     * Last path and list that the parser's callback received; null until it is called.
     */
    private var reported: Pair<String, ArrayList<FileEntry>>? = null

    // Runs the command as the root shell does: each output line, then the exit code.
    private fun run(items: ArrayList<FileEntry>, vararg output: String): ArrayList<FileEntry> {
        // The id 7 given here is the same id passed with every call to a below.
        val parser = SizeLineParser(ArrayList(), items, { path, sized -> reported = path to sized }, "/data", Ref.LongRef(), 7, "du /data")
        output.forEach { parser.a(7, it) }
        // The Int overload of a carries the exit code; 0 ends the command, which is when the
        // callback is expected.
        parser.a(7, 0)
        return items
    }

    @Test
    fun eachLineSizesTheNextUnsizedItemAndThenCallsBack() {
        val items = arrayListOf(FileEntry("/data/a"), FileEntry("/data/b"))
        run(items, "/data/a 120 bytes", "/data/b\t4096")
        assertEquals(listOf(120L, 4096L), items.map { it.fileSize })
        assertEquals("/data", reported!!.first)
        assertSame(items, reported!!.second)
    }

    @Test
    fun itemsWithASizeAreSkippedWhenLinesAreMatched() {
        val sized = FileEntry("/data/a").apply { setSize(5) }
        val items = run(arrayListOf(sized, FileEntry("/data/b")), "/data/b 9")
        assertEquals(listOf(5L, 9L), items.map { it.fileSize })
    }

    @Test
    fun emptyZeroShortAndNonNumericLinesLeaveTheSizeUnset() {
        val items = (1..5).map { FileEntry("/data/item$it") }
        // Covers an empty line, a bare "0", a path with no size, a unit suffix ("12kB") and a
        // negative number; every item must stay unsized.
        run(ArrayList(items), "", "0", "/x", "/data/item4 12kB", "/data/item5 -3")
        assertEquals(listOf(false, false, false, false, false), items.map { it.isSizeComputed() })
    }
}
