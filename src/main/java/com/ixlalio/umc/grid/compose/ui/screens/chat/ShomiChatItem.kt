/*
 * Draws one row of the chat list, choosing a message bubble or a date separator from the item's
 * type. For a message it builds the retry, delete, share, copy and edit callbacks and hands them
 * to TextMessage. Each callback sits in remember keyed by the values it captures, so the same
 * lambda instance is reused across recompositions until one of those values changes. Share and
 * copy act on the message text, using the activity as context.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.ixlalio.umc.grid.compose.ui.components.DateSeparator
import com.ixlalio.umc.grid.compose.ui.screens.recents.copyToClipboard
import com.ixlalio.umc.grid.compose.ui.screens.recents.shareText
import com.ixlalio.umc.grid.compose.viewmodel.chat.ShomiChatListItem
import com.ixlalio.umc.grid.compose.viewmodel.chat.ShomiChatViewModel

@Composable
fun LazyItemScope.ShomiChatItem(
    index: Int,
    items: List<ShomiChatListItem>,
    shomiChatViewModel: ShomiChatViewModel,
    onSendClick: (String) -> Unit,
    activityContext: AppCompatGridActivity,
    onEdit: (String) -> Unit,
) {
    // The index must fall within items, or the list lookup throws.
    val item = items[index]

    when (item) {
        is ShomiChatListItem.MessageItem -> {
            val message = item.shomiMessageUI
            // A message item with no message renders nothing.
            if (message != null) {
                val onRetry =
                    remember(shomiChatViewModel, message, onSendClick) {
                        {
                            // The local entry is removed by id before the same text goes to
                            // onSendClick.
                            shomiChatViewModel.removeLocalUserMessage(message.id)
                            onSendClick(message.message)
                        }
                    }
                val onDelete =
                    remember(shomiChatViewModel, message) {
                        { shomiChatViewModel.removeLocalUserMessage(message.id) }
                    }
                val onShare =
                    remember(message, activityContext) {
                        { message.message.shareText(activityContext) }
                    }
                val onCopy =
                    remember(message, activityContext) {
                        { message.message.copyToClipboard(context = activityContext) }
                    }
                // Edit passes back only the message text, not its id.
                val onEditMessage =
                    remember(onEdit, message) {
                        { onEdit(message.message) }
                    }
                TextMessage(
                    message = message,
                    onRetry = onRetry,
                    onDelete = onDelete,
                    onShare = onShare,
                    onCopy = onCopy,
                    onEdit = onEditMessage,
                )
            }
        }

        is ShomiChatListItem.DateSeparator -> {
            DateSeparator(item.date)
        }
    }
}
