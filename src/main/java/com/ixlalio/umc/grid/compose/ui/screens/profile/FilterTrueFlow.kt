/*
 * Flow that re-emits only the true values of its source, by wrapping each collector in a
 * FilterTrueCollector.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilterTrueFlow(private val flow: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(FilterTrueCollector(collector))
    }
}
