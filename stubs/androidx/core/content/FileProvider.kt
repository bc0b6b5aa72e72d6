// Stand-in for androidx.core's FileProvider (Google's Maven repository is not reached here):
// content URIs of the form content://<authority>/root/<absolute path>, served read-only.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File

class FileProvider : ContentProvider() {

    companion object {
        /**
         * Takes any file; androidx throws for one outside its configured paths.
         */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri =
            Uri.Builder().scheme("content").authority(authority).path("root" + file.canonicalPath).build()
    }

    private fun fileOf(uri: Uri) = File(uri.path!!.removePrefix("/root"))

    override fun onCreate() = true

    override fun getType(uri: Uri) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileOf(uri).extension)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Null here; androidx gives a cursor of display name and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
