// Stand-in for the commons library (com.same.commons), which no registry serves: its helpers.
package com.same.commons.helpers

import android.os.Build

const val PERMISSION_WRITE_STORAGE = 2

fun isNougatPlus() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
