/*
 * Keys each list index by applying key to the item stored there.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

class ItemListKey<T>( private val key: (T) -> Any, private val items: List<T>) :
    (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
