/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws from the list.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import com.ixlalio.umc.grid.compose.viewmodel.chat.ShomiChatListItem

private class ItemKeyAt(
    private val key: (ShomiChatListItem) -> Any,
    private val items: List<ShomiChatListItem>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
