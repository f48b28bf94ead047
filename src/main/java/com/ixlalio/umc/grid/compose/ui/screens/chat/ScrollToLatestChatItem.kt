/*
 * Animates the list to its final row, counting the items plus extra rows for a non-empty list and
 * for thinking.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import com.ixlalio.umc.grid.compose.viewmodel.chat.ShomiChatUiState

suspend fun scrollToLatestChatItem(uiState: ShomiChatUiState, listState: LazyListState) {
    // For example, 3 items while thinking count as 5, so index 4 is targeted.
    val itemCount =
        uiState.items.size +
            (if (uiState.items.isNotEmpty()) 1 else 0) +
            (if (uiState.isThinking) 1 else 0)

    if (itemCount > 0) {
        listState.animateScrollToItem(itemCount - 1)
    }
}
