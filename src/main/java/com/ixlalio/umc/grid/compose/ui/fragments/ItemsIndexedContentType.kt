package com.ixlalio.umc.grid.compose.ui.fragments

// Items have no distinct content type.
class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Every item, null or not, yields null, so all rows share one content type.
        return items[i]?.let { null }
    }
}
