/*
 * Writes an int under the key in one DataStore edit, suspending until it completes.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey

suspend fun DataStoreManager.putInt(key: String, value: Int) {
    dataStore.edit {
        it[intPreferencesKey(key)] = value
    }
}
