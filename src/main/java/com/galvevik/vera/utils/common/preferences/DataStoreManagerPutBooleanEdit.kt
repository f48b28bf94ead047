/*
 * Returns an edit block that sets the boolean under the key, ready to pass to DataStore edit.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun putBooleanEdit(key: String, value: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences -> preferences[booleanPreferencesKey(key)] = value }
