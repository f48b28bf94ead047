/*
 * Forwards the string stored under one key from each preference snapshot, emitting null rather
 * than a default when it is unset.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

internal class StringSyncFlowMapCollector(
    private val collector: FlowCollector<String?>,
    private val key: String
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val preferenceKey = stringPreferencesKey(key)
        // Downstream collectors must handle null for an absent key.
        collector.emit(value[preferenceKey])
    }
}
