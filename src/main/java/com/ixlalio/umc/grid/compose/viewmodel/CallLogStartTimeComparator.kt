/*
 * Orders call-log list items newest first by comparing their start times in reverse order.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import kotlin.comparisons.compareValues

internal class CallLogStartTimeComparator : Comparator<RecentListItem> {
    override fun compare(
        first: RecentListItem,
        second: RecentListItem,
    ): Int {
        // Inputs must be CallLogItem; a null start time counts as 0 and so sorts last.
        val secondStart = (second as RecentListItem.CallLogItem).model.startTimeMillis ?: 0L
        val firstStart = (first as RecentListItem.CallLogItem).model.startTimeMillis ?: 0L
        return compareValues(secondStart, firstStart)
    }
}
