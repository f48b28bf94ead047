/*
 * Resolves an index to whatever contentType returns for items[index].
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

class ItemListContentType<T>( private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
