/*
 * Returns an edit block that sets the string under a string-typed key, overwriting any prior
 * value.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun putStringEdit(key: String, value: String): suspend (MutablePreferences) -> Unit =
    { preferences -> preferences[stringPreferencesKey(key)] = value }
