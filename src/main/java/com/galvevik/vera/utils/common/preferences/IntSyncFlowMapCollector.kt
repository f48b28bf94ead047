/*
 * Forwards the int stored under one key from each preference snapshot, emitting null rather than a
 * default when it is unset.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

internal class IntSyncFlowMapCollector(
    private val collector: FlowCollector<Int?>,
    private val key: String
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val preferenceKey = intPreferencesKey(key)
        // Null here means no entry exists.
        collector.emit(value[preferenceKey])
    }
}
