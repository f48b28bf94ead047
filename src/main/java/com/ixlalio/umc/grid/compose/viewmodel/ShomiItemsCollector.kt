/*
 * Each list emitted here overwrites the view model's _shomiFilteredItemsFlow value in place, so
 * only the most recent SHOMI-filtered snapshot is kept.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Writes the SHOMI-filtered list directly to [DataViewModel._shomiFilteredItemsFlow].
 */
internal class ShomiItemsCollector(private val viewModel: DataViewModel) : FlowCollector<List<RecentListItem>> {
    override suspend fun emit(value: List<RecentListItem>) {
        viewModel._shomiFilteredItemsFlow.value = value
    }
}
