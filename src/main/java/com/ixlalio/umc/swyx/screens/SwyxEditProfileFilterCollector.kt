/*
 * Serves as the intermediate collector inside SwyxEditProfileFilteredFlow. A false value is
 * dropped silently, and for a true value emission suspends until the wrapped collector returns.
 */
package com.ixlalio.umc.swyx.screens

import kotlinx.coroutines.flow.FlowCollector

// Forwards only true values downstream.
internal class SwyxEditProfileFilterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
