/*
 * Suspends until the lazy list has jumped to its first item, without animation.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

import androidx.compose.foundation.lazy.LazyListState

class ScrollToTopAction(
    private val listState: LazyListState
) {
    suspend operator fun invoke() {
        listState.scrollToItem(0)
    }
}
