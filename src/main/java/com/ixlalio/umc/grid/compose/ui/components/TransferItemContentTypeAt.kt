/*
 * Maps a lazy-list index to a content type by passing the transfer mode at that index to
 * contentType.
 */
package com.ixlalio.umc.grid.compose.ui.components

import com.ixlalio.umc.utils.CallActionData

internal class TransferItemContentTypeAt(
    private val contentType: (CallActionData.CallTransferMode) -> Any?,
    private val items: List<CallActionData.CallTransferMode>
) : Function1<Int, Any?> {
    @Override
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
