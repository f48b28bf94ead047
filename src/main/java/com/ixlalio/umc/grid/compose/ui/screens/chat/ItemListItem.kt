/*
 * Renders the list entry at an index: a RosterUser goes to RosterItem, while any other
 * PersistableModel type emits no content at that position.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.roster.RosterUser

class ItemListItem(private val items: List<PersistableModel>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val item = items[index]) {
            is RosterUser -> RosterItem(item)
        }
    }
}
