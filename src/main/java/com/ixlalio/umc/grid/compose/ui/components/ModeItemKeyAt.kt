/*
 * Maps a lazy-list index to an item key by passing the mode at that index to key. Out-of-range
 * indexes throw.
 */
package com.ixlalio.umc.grid.compose.ui.components

import com.ixlalio.umc.utils.CallActionData

internal class ModeItemKeyAt(
    private val key: (CallActionData.CallConnectionMode) -> Any,
    private val items: List<CallActionData.CallConnectionMode>
) : Function1<Int, Any> {
    @Override
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
