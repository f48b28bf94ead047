/*
 * Exposes one string preference as a nullable flow, passing each upstream snapshot to a
 * StringSyncFlowMapCollector without applying any default.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StringSyncFlowMap(
    private val flow: Flow<Preferences>,
    private val key: String
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(StringSyncFlowMapCollector(collector, key))
    }
}
