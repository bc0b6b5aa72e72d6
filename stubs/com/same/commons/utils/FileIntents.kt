// Stand-in for the commons library (com.same.commons), which no registry serves.
package com.same.commons.utils

import android.app.Activity
import android.app.AlertDialog
import android.view.View

object FileIntents {
    // Sets the view and title, shows the dialog, then runs the callback, so its buttons exist there.
    fun setupDialog(activity: Activity, view: View, dialog: AlertDialog, titleId: Int, callback: (() -> Unit)? = null) {
        if (activity.isDestroyed || activity.isFinishing) {
            return
        }
        dialog.setView(view)
        dialog.setTitle(titleId)
        dialog.show()
        callback?.invoke()
    }
}
