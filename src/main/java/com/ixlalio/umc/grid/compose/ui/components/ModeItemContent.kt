/*
 * Composable lazy-list item content that draws CallModeAction for the connection mode at a given
 * index.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlalio.umc.utils.CallActionData

internal class ModeItemContent(
    private val items: List<CallActionData.CallConnectionMode>,
    private val onDismissRequest: () -> Unit
) : @Composable (LazyItemScope.(index: Int) -> Unit) {
    @Override
    @Composable
    override operator fun invoke(
        LazyItemScope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws IndexOutOfBoundsException, so the list must match the item
        // count given to the lazy list.
        val item = items[index]
        CallModeAction(item, onDismissRequest)
    }
}
