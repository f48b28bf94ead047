/*
 * Maps a list index to contentType applied to the string at that index in items.
 */
package com.ixlalio.umc.grid.compose.ui.components

class ContactActionItemContentType(val contentType: Function1<Any?, Any?>, val items: List<String>) : Function1<Int, Any?> {
    override fun invoke(payload: Int): Any? {
        return contentType.invoke(items[payload])
    }
}
