package com.ixlalio.umc.grid.compose.ui.screens.recents

/**
 * Maps an index to the [key] of the item at that index in [items].
 */
class RecentItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>
) : (Int) -> Any? {

    /**
     * index must lie within items; with RecentItemDefaultKey every index yields null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
