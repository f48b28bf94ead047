package com.ixlalio.umc.grid.compose.ui.fragments

import com.galvevik.vera.grid.reach.ReachCallerID

/**
 * Every index maps to null, so all items share one content type.
 */
internal class CallerIdItemTypeFunction(
    private val items: List<ReachCallerID>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items have no content type; the item is still read for the index check.
        items[index]
        return null
    }
}
