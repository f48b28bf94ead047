/*
 * A date row in the recent list whose contains check always returns false.
 */
package com.ixlalio.umc.grid.compose.viewmodel

data class DateUiColigo(val date: String, val tm: String) : RecentItemUiColigo(RECENT_ITEM_DATE) {
    val time: String = tm
    override fun contains(text: String): Boolean {
        return false
    }
}
