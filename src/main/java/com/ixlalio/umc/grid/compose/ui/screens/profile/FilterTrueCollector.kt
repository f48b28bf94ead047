/*
 * Forwards only true values to the wrapped collector and drops every false one; FilterTrueFlow
 * places it around downstream collectors.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import kotlinx.coroutines.flow.FlowCollector

class FilterTrueCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
