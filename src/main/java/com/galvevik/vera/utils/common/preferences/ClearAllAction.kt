/*
 * Wipes every entry in the shared DataStore.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.edit

object ClearAllAction {
    suspend fun run() {
        // The clear runs as one edit, and the call suspends until it is persisted.
        DataStoreManager.dataStore.edit { preferences ->
            preferences.clear()
        }
    }
}
