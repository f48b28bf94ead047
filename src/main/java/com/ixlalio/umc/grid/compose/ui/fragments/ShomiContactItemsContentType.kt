/*
 * Adapts an item-based content type function to the index-based form a lazy list asks for, looking
 * each item up in items.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem

class ShomiContactItemsContentType(
    private val contentType: Function1<RecentListItem, Any?>,
    private val items: List<RecentListItem>
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        return this.contentType.invoke(items[index])
    }
}
