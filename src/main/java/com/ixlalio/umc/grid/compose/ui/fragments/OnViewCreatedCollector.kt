/*
 * A flow collector that discards every value, so collecting with it runs a flow only for its side
 * effects.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import kotlinx.coroutines.flow.FlowCollector

internal object OnViewCreatedCollector : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // No-op.
    }
}
