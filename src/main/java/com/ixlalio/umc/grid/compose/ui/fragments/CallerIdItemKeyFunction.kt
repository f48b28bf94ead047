/*
 * Adapts a key function of index and caller ID into an index-only lookup over items.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.galvevik.vera.grid.reach.ReachCallerID

internal class CallerIdItemKeyFunction(
    private val key: (Int, ReachCallerID) -> Any,
    private val items: List<ReachCallerID>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
