/*
 * Returns an edit block that writes the given string unchanged under a string key, replacing any
 * earlier value.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun putEncryptedObjectEdit(key: String, encrypted: String): suspend (MutablePreferences) -> Unit =
    { preferences -> preferences[stringPreferencesKey(key)] = encrypted }
