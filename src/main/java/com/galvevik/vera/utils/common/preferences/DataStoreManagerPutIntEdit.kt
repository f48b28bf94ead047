/*
 * Returns an edit block that sets the int under an int-typed key, ready for DataStore edit.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

internal fun putIntEdit(key: String, value: Int): suspend (MutablePreferences) -> Unit =
    { preferences -> preferences[intPreferencesKey(key)] = value }
