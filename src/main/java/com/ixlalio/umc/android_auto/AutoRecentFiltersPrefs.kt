package com.ixlalio.umc.android_auto

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Recents filters chosen on the car screen. A key never written reads as its default.
 */
class AutoRecentFiltersPrefs(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("auto_recent_filters_prefs", Context.MODE_PRIVATE)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit { putBoolean(key, value) }
    }
}
