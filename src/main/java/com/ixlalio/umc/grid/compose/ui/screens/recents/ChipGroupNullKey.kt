/*
 * A key function that ignores its item and always returns null.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

object ChipGroupNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
