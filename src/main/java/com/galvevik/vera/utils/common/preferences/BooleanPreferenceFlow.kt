/*
 * Turns each Preferences snapshot from upstream into the Boolean stored under the key, and falls
 * back to the default when the key is unset.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The key is rebuilt on each emission, and the value is computed only while a collector is active.
 */
class BooleanPreferenceFlow(
    private val upstream: Flow<Preferences>,
    private val key: String,
    private val defaultValue: Boolean
) : Flow<Boolean> by upstream.map({ preferences ->
    preferences[booleanPreferencesKey(key)] ?: defaultValue
})
