/*
 * Comparator ordering recent items by startTime descending, so the latest comes first.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.ixlalio.umc.swyx.model.SwyxRecentItem

class RecentStartTimeDescending : Comparator<SwyxRecentItem> {
    override fun compare(o1: SwyxRecentItem, o2: SwyxRecentItem) = compareValues(o2.startTime, o1.startTime)
}
