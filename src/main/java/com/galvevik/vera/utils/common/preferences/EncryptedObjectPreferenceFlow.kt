/*
 * Emits the raw string stored under the key for each Preferences snapshot, or null when absent.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * No decoding happens here, so collectors receive exactly what was stored.
 */
class EncryptedObjectPreferenceFlow(
    private val upstream: Flow<Preferences>,
    private val key: String
) : Flow<String?> by upstream.map({ preferences ->
    preferences[stringPreferencesKey(key)]
})
