/*
 * Exposes one string preference as a flow, in which each upstream snapshot becomes the stored
 * string or the fallback.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StringFlowMap(
    private val flow: Flow<Preferences>,
    private val key: String,
    private val defaultValue: String
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect subscribes upstream afresh with a new collector.
        flow.collect(StringFlowMapCollector(collector, key, defaultValue))
    }
}
