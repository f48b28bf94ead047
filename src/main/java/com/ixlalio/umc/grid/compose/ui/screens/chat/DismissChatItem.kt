/*
 * Handles a swiped-away chat. Direct chats and rooms with the admin role are deleted, and any
 * other room is left. The swipe state then snaps back to Settled.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import android.content.Context
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatListViewModel

internal suspend fun dismissChatItem(
    item: ChatRoom,
    viewModel: ChatListViewModel,
    ctx: Context,
    dismissState: SwipeToDismissBoxState
) {
    if (item.isDirectChat || item.role == ChatRoom.CHAT_ROLE_TYPE_ADMIN)
        viewModel.deleteChat(ctx, item)
    else
        viewModel.leaveRoom(ctx, item)

    // This runs only after the view model call returns, and it resets the row's position without
    // animation.
    dismissState.snapTo(SwipeToDismissBoxValue.Settled)
}
