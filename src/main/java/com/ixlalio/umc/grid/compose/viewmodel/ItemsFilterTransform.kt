package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.ControlsBundle
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem

/**
 * Filters the merged list by type, then by query, then inserts date separators.
 *
 * Order matters: query operates on filtered items, and date separators must be
 * inserted last so they only appear between items that survived filtering.
 */
internal class ItemsFilterTransform(private val viewModel: DataViewModel) {
    suspend operator fun invoke(
        items: List<RecentListItem>,
        controls: ControlsBundle,
    ): List<RecentListItem> {
        val filteredByType = items.filter { viewModel.filterByType(it, controls.filters) }
        // Query is tested only on items that already passed the type filter; an item must pass
        // both to be kept.
        val filteredByQuery = filteredByType.filter { viewModel.filterByQuery(it, controls.query) }
        return viewModel.insertDateSeparators(filteredByQuery)
    }
}
