/*
 * Picks the composable for one chat list row. It reads the item at the index and branches on its
 * type: 1 draws a DateListItem from the header's date, and 2 draws ChatItem with the shared view
 * model and the room.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlalio.umc.grid.compose.ui.components.DateListItem
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatDateUIItem
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatListViewModel
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatRoomUIItem
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatUIItem

internal class ChatListItemContent(
    private val items: List<ChatUIItem>,
    private val viewModel: ChatListViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]

        // 1: date header, 2: chat room
        when (item.type) {
            // The casts assume type 1 is always a ChatDateUIItem and type 2 a ChatRoomUIItem; any
            // other type emits nothing.
            1 -> {
                DateListItem((item as ChatDateUIItem).date)
            }

            2 -> {
                ChatItem(
                    viewModel,
                    (item as ChatRoomUIItem).chatRoom
                )
            }
        }
    }
}
