/*
 * Receives preference snapshots and forwards the int under one key downstream, substituting the
 * default when the entry is absent.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

internal class IntFlowMapCollector(
    private val collector: FlowCollector<Int>,
    private val key: String,
    private val defaultValue: Int
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val preferenceKey = intPreferencesKey(key)
        // A missing key emits defaultValue, so with default 5 and no stored entry, 5 goes
        // downstream.
        collector.emit(value[preferenceKey] ?: defaultValue)
    }
}
