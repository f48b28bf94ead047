/*
 * Keeps the contact list filter switches as booleans in a private SharedPreferences file, keyed by
 * the companion constants. Reads return the caller's default when a key is unset.
 */
package com.ixlalio.umc.helper

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class ContactFiltersPrefs(context: Context) {

  companion object {
    const val CONTACT_FILTER_SOURCES_KEY = "contact_filter_sources_key"
    const val CONTACT_FILTER_ONLINE_KEY = "contact_filter_online_key"
    const val CONTACT_FILTER_FAVORITES_KEY = "contact_filter_favourites_key"

    const val COLLEAGUES_SOURCE_KEY = "colleagues_source_key"
    const val SHARED_SOURCE_KEY = "shared_source_key"
    const val PERSONAL_SOURCE_KEY = "personal_source_key"
    const val GROUP_SOURCE_KEY = "group_source_key"
    const val QUEUE_SOURCE_KEY = "queue_source_key"
    const val LOCAL_SOURCE_KEY = "local_source_key"

    private const val PREFS_NAME = "contact_filters_prefs"
  }

  private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

  fun putBoolean(key: String, value: Boolean) {
    prefs.edit { putBoolean(key, value) }
  }

    /**
     * All entries are written inside one edit block, so they are applied together rather than one
     * apply per key. An empty map writes nothing.
     */
    fun putBooleans(values: Map<String, Boolean>) {
        prefs.edit {
            values.forEach { (key, value) ->
                putBoolean(key, value)
            }
        }
    }
    
    /**
     * Reads only the six source keys, each defaulting to false, so the online and favourites keys
     * never change the result. It returns false when none has been stored.
     */
    fun isAnyFilterSelected(): Boolean {
        return prefs.getBoolean(COLLEAGUES_SOURCE_KEY, false) ||
                prefs.getBoolean(SHARED_SOURCE_KEY, false) ||
                prefs.getBoolean(PERSONAL_SOURCE_KEY, false) ||
                prefs.getBoolean(GROUP_SOURCE_KEY, false) ||
                prefs.getBoolean(QUEUE_SOURCE_KEY, false) ||
                prefs.getBoolean(LOCAL_SOURCE_KEY, false)
    }
}
