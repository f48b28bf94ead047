package com.ixlalio.umc.grid.compose.ui.screens.recents

/** Maps an index to the [contentType] of the item at that index in [items]. */
class RecentItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>
) : (Int) -> Any? {

    /**
     * index must lie within items; the type comes only from that item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
