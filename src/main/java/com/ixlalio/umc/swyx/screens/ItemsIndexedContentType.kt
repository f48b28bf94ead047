/*
 * Maps a list index to a content type, which is always null.
 */
package com.ixlalio.umc.swyx.screens

class ItemsIndexedContentType<T>(private val items: List<T>):
        Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return items[index]?.let { null }
    }

}
