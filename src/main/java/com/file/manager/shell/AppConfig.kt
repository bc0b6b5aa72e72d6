/*
 * Wraps one SharedPreferences file as typed properties. Each getter reads the stored value with a
 * default, and each setter writes at once with apply, so every instance sees the same data.
 * getInstance hands out a shared instance.
 */
package com.file.manager.shell

import android.content.Context
import com.same.commons.utils.ToastUtils

/**
 * The app's settings, kept in SharedPreferences; one instance per application.
 */
class AppConfig private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE)

    var textColor: Int
        get() = prefs.getInt(TEXT_COLOR, DEFAULT_TEXT_COLOR)
        set(textColor) = prefs.edit().putInt(TEXT_COLOR, textColor).apply()

    // Paths outside this folder, internal storage and the SD card count as root paths.
    var rootPath: String
        get() = prefs.getString(ROOT_PATH, null) ?: ToastUtils.getInternalStoragePath(context)
        set(rootPath) = prefs.edit().putString(ROOT_PATH, rootPath).apply()

    /**
     * Reads fall back to an empty set. removeFavorite stores a new set and leaves the returned one
     * unchanged, e.g. removing "/a" from {"/a", "/b"} stores {"/b"}.
     */
    var favorites: Set<String>
        get() = prefs.getStringSet(FAVORITES, null) ?: setOf()
        set(favorites) = prefs.edit().putStringSet(FAVORITES, favorites).apply()

    fun removeFavorite(path: String) {
        favorites = favorites - path
    }

    companion object {
        private const val TEXT_COLOR = "text_color"
        private const val ROOT_PATH = "root_path"
        private const val FAVORITES = "favorites"
        private const val DEFAULT_TEXT_COLOR = 0xFF212121.toInt()

        private var instance: AppConfig? = null

        @Synchronized
        fun getInstance(context: Context): AppConfig {
            val appContext = context.applicationContext
            // The cached instance is reused only while it wraps this same application context;
            // otherwise a new one replaces it.
            return instance?.takeIf { it.context === appContext } ?: AppConfig(appContext).also { instance = it }
        }
    }
}
