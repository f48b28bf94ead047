package com.ixlalio.umc.grid.compose.viewmodel.chat

/**
 * Loading lasts until the first history arrives; thinking is shown while Shomi prepares a reply.
 */
data class ShomiChatUiState(
    val isLoading: Boolean = true,
    val isThinking: Boolean = false,
    val items: List<ShomiChatListItem> = emptyList(),
)
