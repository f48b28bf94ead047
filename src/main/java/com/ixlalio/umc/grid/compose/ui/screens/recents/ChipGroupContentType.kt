/*
 * Turns a per-item content type function into a lookup by index over items.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

class ChipGroupContentType(
    private val contentType: (
        Any?
    ) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
