/*
 * Receives preference snapshots and forwards the string under one key downstream, substituting the
 * default when the entry is absent.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

internal class StringFlowMapCollector(
    private val collector: FlowCollector<String>,
    private val key: String,
    private val defaultValue: String
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val preferenceKey = stringPreferencesKey(key)

        // With default "guest" and no stored entry, "guest" goes downstream.
        collector.emit(value[preferenceKey] ?: defaultValue)
    }
}
