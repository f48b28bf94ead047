/*
 * Turns a per-item content-type function into an index lookup that applies it to items[index].
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import com.ixlalio.umc.grid.compose.viewmodel.chat.ShomiChatListItem

private class ItemContentTypeAt(
    private val contentType: (ShomiChatListItem) -> Any?,
    private val items: List<ShomiChatListItem>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
