/*
 * Maps a grid index to a span by looking up items[index] and applying the given span function to
 * it.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class ChipGroupFirstSpan<T>(private val span: (T) -> StaggeredGridItemSpan, private val items: List<T>) :
    (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span(items[index])
    }
}
