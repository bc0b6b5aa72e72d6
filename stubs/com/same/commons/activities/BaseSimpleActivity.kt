// Stand-in for the commons library (com.same.commons), which no registry serves: the base of the
// app's screens, on the framework Activity since androidx.appcompat is not served here.
package com.same.commons.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.same.commons.helpers.PERMISSION_WRITE_STORAGE

open class BaseSimpleActivity : Activity() {
    private var permissionCallback: ((granted: Boolean) -> Unit)? = null

    // Called once with the next activity result, then cleared.
    var resultCallback: ((resultCode: Int, data: Intent?) -> Unit)? = null

    fun handlePermission(permissionId: Int, callback: (granted: Boolean) -> Unit) {
        val permission = if (permissionId == PERMISSION_WRITE_STORAGE) {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
        } else {
            permissionCallback = callback
            requestPermissions(arrayOf(permission), permissionId)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val callback = permissionCallback ?: return
        permissionCallback = null
        callback(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val callback = resultCallback ?: return
        resultCallback = null
        callback(resultCode, data)
    }
}
