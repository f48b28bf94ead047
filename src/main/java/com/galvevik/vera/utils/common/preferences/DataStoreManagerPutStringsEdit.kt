/*
 * Returns an edit block that writes each map entry as a string preference in one edit, and an
 * empty map writes nothing.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun putStringsEdit(values: Map<String, String>): suspend (MutablePreferences) -> Unit =
    { preferences ->
        values.forEach { (key, value) ->
            preferences[stringPreferencesKey(key)] = value
        }
    }
