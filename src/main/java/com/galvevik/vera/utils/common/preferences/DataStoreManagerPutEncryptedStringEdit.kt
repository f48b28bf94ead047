/*
 * Returns an edit block that stores the passed string verbatim under a string-typed key,
 * overwriting any prior value.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun putEncryptedStringEdit(key: String, encrypted: String): suspend (MutablePreferences) -> Unit =
    { preferences -> preferences[stringPreferencesKey(key)] = encrypted }
