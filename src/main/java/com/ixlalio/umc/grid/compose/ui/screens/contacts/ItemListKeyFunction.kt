/*
 * Builds each list key by passing the index and its item to the key function.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contacts

import com.galvevik.vera.grid.database.PersistableModel

class ItemListKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<PersistableModel>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
