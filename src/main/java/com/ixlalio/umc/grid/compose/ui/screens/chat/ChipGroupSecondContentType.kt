package com.ixlalio.umc.grid.compose.ui.screens.chat

/**
 * Reading the item first means an index past the end still throws.
 */
class ChipGroupSecondContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read, but every item has a null content type
        val item = items[index]
        return null
    }
}
