/*
 * Adapts a key function on items into one that takes list indices.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

internal class ChatListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
