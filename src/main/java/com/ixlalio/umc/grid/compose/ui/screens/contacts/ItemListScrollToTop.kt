package com.ixlalio.umc.grid.compose.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the item list to the top.
 */
suspend fun LazyListState.itemListScrollToTop() {
    // Jumps without animation and suspends until the list is positioned.
    scrollToItem(0)
}
