/*
 * Writes a string under the key through one DataStore edit, replacing any stored value.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

suspend fun DataStoreManager.putString(key: String, value: String) {
    dataStore.edit {
        it[stringPreferencesKey(key)] = value
    }
}
