/*
 * Turns a two-argument key function into an index-only lookup over items.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
