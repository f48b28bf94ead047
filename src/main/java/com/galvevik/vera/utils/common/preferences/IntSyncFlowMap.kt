/*
 * Exposes one int preference as a nullable flow, passing each upstream snapshot to an
 * IntSyncFlowMapCollector without applying any default.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IntSyncFlowMap(
    private val flow: Flow<Preferences>,
    private val key: String
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        flow.collect(IntSyncFlowMapCollector(collector, key))
    }
}
