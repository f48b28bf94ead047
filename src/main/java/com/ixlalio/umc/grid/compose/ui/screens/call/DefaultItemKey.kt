/*
 * Item key function that returns null for every item.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
