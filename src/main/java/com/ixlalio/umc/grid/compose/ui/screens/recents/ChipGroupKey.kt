/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

class ChipGroupKey(
    private val key: (
        Any?
    ) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
