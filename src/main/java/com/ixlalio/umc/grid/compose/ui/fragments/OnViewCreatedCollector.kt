package com.ixlalio.umc.grid.compose.ui.fragments

import kotlinx.coroutines.flow.FlowCollector

/**
 * Discards every emitted value and only keeps the flow being collected.
 */
internal object OnViewCreatedCollector : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // No-op.
    }
}
