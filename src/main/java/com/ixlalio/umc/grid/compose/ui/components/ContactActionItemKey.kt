/*
 * Maps a list index to the key returned by key for that item.
 */
package com.ixlalio.umc.grid.compose.ui.components

class ContactActionItemKey(val key: Function1<Any?, Any>, val items: List<String>) : Function1<Int, Any> {

    override fun invoke(payload: Int): Any {
        return key(items[payload])
    }
}
