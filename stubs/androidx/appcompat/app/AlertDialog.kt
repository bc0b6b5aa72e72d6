// Stand-in for androidx.appcompat's AlertDialog (Google's Maven repository is not reached here):
// the framework AlertDialog with the Builder members that the app's dialogs call.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

class AlertDialog(context: Context) : android.app.AlertDialog(context) {

    companion object {
        const val BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE
    }

    /**
     * Keeps only button texts and listeners, unlike androidx's Builder, which also sets title,
     * message and view.
     */
    class Builder(private val context: Context) {
        private val buttons = LinkedHashMap<Int, Pair<Int, DialogInterface.OnClickListener?>>()

        fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener?) = apply {
            buttons[DialogInterface.BUTTON_POSITIVE] = textId to listener
        }

        fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?) = apply {
            buttons[DialogInterface.BUTTON_NEGATIVE] = textId to listener
        }

        fun create() = AlertDialog(context).apply {
            buttons.forEach { (which, button) -> setButton(which, context.getString(button.first), button.second) }
        }
    }
}
