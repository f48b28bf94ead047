/*
 * Packages a boolean write as a suspend function object that can be passed wherever a
 * MutablePreferences edit block is expected.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal class PutBooleanEditor(
    private val key: String,
    private val value: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(
        preferences: MutablePreferences
    ) {
        val preferenceKey = booleanPreferencesKey(key)
        // Overwrites any existing entry under this key.
        preferences[preferenceKey] = value
    }
}
