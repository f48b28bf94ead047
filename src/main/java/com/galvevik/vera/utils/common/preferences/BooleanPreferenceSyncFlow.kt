/*
 * Maps each Preferences snapshot to the Boolean stored under the key.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The value is null when the key was never written, so collectors can tell "unset" apart from an
 * explicit false.
 */
class BooleanPreferenceSyncFlow(
    private val upstream: Flow<Preferences>,
    private val key: String
) : Flow<Boolean?> by upstream.map({ preferences ->
    preferences[booleanPreferencesKey(key)]
})
