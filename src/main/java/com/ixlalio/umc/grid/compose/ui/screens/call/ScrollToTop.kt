/*
 * Jumps the lazy list to its first item at zero offset, with no animation.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) = listState.scrollToItem(0, 0)
