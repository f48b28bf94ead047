/*
 * Adapts the contact matching helper into a function over call log items, so a recent list can be
 * filtered to one contact's calls. The helper gets the contact criteria, the set of already
 * normalized numbers, and the view model's number normalizer, which it can apply to the item's own
 * numbers.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.ContactRecentCriteria
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.grid.compose.viewmodel.recent.matchesContact

internal class ContactRecentPredicate(
    private val criteria: ContactRecentCriteria,
    private val normalizedNumbers: Set<String>,
    private val viewModel: DataViewModel
) : (RecentListItem.CallLogItem) -> Boolean {
    override fun invoke(item: RecentListItem.CallLogItem): Boolean {
        return item.model.matchesContact(
            criteria = criteria,
            normalizedNumbers = normalizedNumbers,
            normalizeNumber = viewModel::normalizeContactNumber
        )
    }
}
