package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the list to the top (item 0).
 */
suspend fun scrollToTop(listState: LazyListState) {
    // Jumps without animation. It suspends, so call it from a coroutine.
    listState.scrollToItem(0)
}
