/*
 * Each list emitted into this collector replaces the value held in the view model's
 * filteredItemsFlow, so only the latest emission is kept there.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Relays the final filtered + date-separated list to [DataViewModel.filteredItemsFlow].
 */
internal class FilteredItemsCollector(private val viewModel: DataViewModel) : FlowCollector<List<RecentListItem>> {
    override suspend fun emit(value: List<RecentListItem>) {
        viewModel.filteredItemsFlow.value = value
    }
}
