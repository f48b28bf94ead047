/*
 * Composable lazy-list item content that draws CallActionItem for the transfer mode at a given
 * index.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlalio.umc.utils.CallActionData

internal class TransferItemContent(
    private val items: List<CallActionData.CallTransferMode>
) : @Composable (LazyItemScope.(index: Int) -> Unit) {
    @Override
    @Composable
    override operator fun invoke(
        LazyItemScope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        CallActionItem(item)
    }
}
