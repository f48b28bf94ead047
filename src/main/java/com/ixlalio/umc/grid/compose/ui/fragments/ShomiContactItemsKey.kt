/*
 * Turns an item key function into an index-based key lookup over items; an out-of-range index
 * throws.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem

class ShomiContactItemsKey(
    private val key: Function1<RecentListItem, Any?>,
    private val items: List<RecentListItem>
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        return this.key.invoke(items[index])
    }
}
