/*
 * Gives every list index a content type of null after reading that item.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contacts

import com.galvevik.vera.grid.database.PersistableModel

class ItemListContentTypeFunction(
    private val items: List<PersistableModel>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
