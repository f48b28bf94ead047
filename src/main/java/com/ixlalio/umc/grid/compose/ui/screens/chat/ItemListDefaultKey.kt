/*
 * Supplies a key function that returns null for every item, including null.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

object ItemListDefaultKey : (Any?) -> Void? {
    override operator fun invoke(item: Any?): Void? = null
}
