/*
 * Adapts a content-type function on items into one that takes list indices.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

internal class ChatListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within the list's range, or List.get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
