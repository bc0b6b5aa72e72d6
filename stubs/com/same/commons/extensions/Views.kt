// Stand-in for the commons library (com.same.commons), which no registry serves: view and dialog
// extensions.
package com.same.commons.extensions

import android.app.Dialog
import android.view.WindowManager
import android.widget.EditText

val EditText.value: String
    get() = text.toString().trim()

fun Dialog.showKeyboard(editText: EditText) {
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    editText.requestFocus()
    editText.setSelection(editText.text.length)
}
