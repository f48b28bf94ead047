package com.ixlalio.umc.android_auto

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Contact sources and filters chosen on the car screen, kept apart from the phone's
 * ContactFiltersPrefs. The contacts screens read the keys with their own defaults.
 */
class AutoContactFiltersPrefs(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("auto_contact_filters_prefs", Context.MODE_PRIVATE)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit { putBoolean(key, value) }
    }
}
