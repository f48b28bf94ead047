/*
 * A function that ignores its argument and always returns null.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

object NoItemKey : (Any) -> Any? {
    override operator fun invoke(index: Any): Any? = null
}
