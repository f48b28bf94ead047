/*
 * Renders the roster user at a grid index by passing items[index] to CustomChip, so the index must
 * lie within the list.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import com.galvevik.vera.grid.roster.RosterUser

class ChipGroupFirstItem(private val items: List<RosterUser>) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) =
        CustomChip(items[index])
}
