/*
 * A date header entry in the recent list; the caller supplies its id.
 */
package com.ixlalio.umc.swyx.model

class DateUIRecentItem(val date: String, startTime: Long, override val id: String): SwyxRecentItem(
    ITEM_DATE, startTime) {
}
