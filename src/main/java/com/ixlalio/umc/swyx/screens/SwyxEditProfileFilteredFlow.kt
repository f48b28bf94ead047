/*
 * A cold Flow: each collect call collects the upstream through SwyxEditProfileFilterCollector, so
 * the downstream receives only the upstream's true values.
 */
package com.ixlalio.umc.swyx.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SwyxEditProfileFilteredFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SwyxEditProfileFilterCollector(collector))
    }
}
