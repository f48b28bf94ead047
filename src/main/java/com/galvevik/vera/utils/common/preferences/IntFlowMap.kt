/*
 * Exposes one int preference as a flow, in which each upstream snapshot becomes the stored int or
 * the fallback.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IntFlowMap(
    private val flow: Flow<Preferences>,
    private val key: String,
    private val defaultValue: Int
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect subscribes upstream afresh with a new collector.
        flow.collect(IntFlowMapCollector(collector, key, defaultValue))
    }
}
