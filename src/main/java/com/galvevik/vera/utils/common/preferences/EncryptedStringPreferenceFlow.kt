/*
 * Emits the string held under the key on every upstream Preferences emission, or null when absent.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The value passes through unchanged, so any decryption happens in the collector.
 */
class EncryptedStringPreferenceFlow(
    private val upstream: Flow<Preferences>,
    private val key: String
) : Flow<String?> by upstream.map({ preferences ->
    preferences[stringPreferencesKey(key)]
})
