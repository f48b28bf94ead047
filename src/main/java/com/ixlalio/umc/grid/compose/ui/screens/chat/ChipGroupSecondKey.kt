/*
 * Turns a grid index into a key by applying key to items[index].
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

class ChipGroupSecondKey<T>( private val key: (T) -> Any, private val items: List<T>) :
    (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
