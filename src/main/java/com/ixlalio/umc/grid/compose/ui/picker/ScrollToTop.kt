/*
 * A suspending action that jumps the lazy list to its first item without animation.
 */
package com.ixlalio.umc.grid.compose.ui.picker

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollToTop(private val listState: LazyListState) {
	suspend operator fun invoke() {
		listState.scrollToItem(0)
	}
}
