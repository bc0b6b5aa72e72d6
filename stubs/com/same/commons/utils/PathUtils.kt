// Stand-in for the commons library (com.same.commons), which no registry serves.
package com.same.commons.utils

import com.same.commons.extensions.getFilenameFromPath
import com.same.commons.extensions.getParentPath

object PathUtils {
    fun getFilenameFromPath(path: String) = path.getFilenameFromPath()

    fun getParentPath(path: String) = path.getParentPath()
}
