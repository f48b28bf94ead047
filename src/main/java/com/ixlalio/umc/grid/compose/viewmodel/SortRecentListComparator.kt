/*
 * Orders recent items newest first; each element must be a RecentItemUiColigo, or the cast throws.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import java.util.Comparator

class SortRecentListComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((second as RecentItemUiColigo).startTimeMillis, (first as RecentItemUiColigo).startTimeMillis)
    }
}
