// Stand-in for the commons library (com.same.commons), which no registry serves: String extensions.
package com.same.commons.extensions

import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan

fun String.getFilenameFromPath() = trimEnd('/').substringAfterLast('/')

fun String.getParentPath() = trimEnd('/').substringBeforeLast('/', "")

fun String.isNumeric() = isNotEmpty() && all { it in '0'..'9' }

fun String.isAValidFilename() = isNotEmpty() && none { it in "/\\:*?\"<>|\n\r\t\u0000" }

// Every occurrence of text gets a background span in the given colour; an empty text gives none.
fun String.highlightText(text: String, color: Int, ignoreCase: Boolean = false): Editable {
    val spannable = SpannableStringBuilder(this)
    if (text.isEmpty()) {
        return spannable
    }
    var start = indexOf(text, 0, ignoreCase)
    while (start >= 0) {
        spannable.setSpan(BackgroundColorSpan(color), start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        start = indexOf(text, start + text.length, ignoreCase)
    }
    return spannable
}
