package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.ContactRecentCriteria
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream list to the call-log items that match [criteria] and
 * [normalizedNumbers], with date-separator headers inserted between groups.
 */
class ContactRecentsFlow(
    private val upstream: Flow<List<*>>,
    private val viewModel: DataViewModel,
    private val criteria: ContactRecentCriteria,
    private val normalizedNumbers: Set<String>,
) : Flow<List<RecentListItem>> {
    override suspend fun collect(collector: FlowCollector<List<RecentListItem>>) {
        // Every upstream list yields exactly one emission, so an empty list is still emitted when
        // nothing matches.
        upstream.collect { unfiltered ->
            // Single pass: keep call-log items, then filter matching ones
            val filtered = unfiltered.asSequence()
                .filterIsInstance<RecentListItem.CallLogItem>()
                .filter(ContactRecentPredicate(criteria, normalizedNumbers, viewModel))
                .toList()

            // Date grouping + insert separators
            val result = viewModel.insertDateSeparators(filtered)
            // emit suspends until the collector returns, so the next upstream list is not
            // processed before then.
            collector.emit(result)
        }
    }
}
