/*
 * A key function that returns null for every item passed to it.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

internal object ChatListNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
