/*
 * Renders one lazy list row by choosing a card composable from the runtime type of the item at the
 * given index. Roster users, phonebook contacts and non-user extensions each get their own card,
 * and all of them share the nav controller and contact view model. The shomi extension is shown
 * only when the setting allows it.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.settings.SettingsStateProvider
import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel

class ItemListItemContent(
    private val items: List<PersistableModel>,
    private val navController: NavController,
    private val createDirectChat: (RosterUser) -> Unit,
    private val viewModel: ContactListViewModel,
    private val networkConnected: Boolean,
    private val shomiExtension: RosterNonUserExtension?
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Items of any other type match no branch and render nothing.
        when (item) {
            is RosterUser -> {
                ItemCardRoster(
                    model = item,
                    navController = navController,
                    createDirectChat = createDirectChat,
                    contactViewModel = viewModel,
                    networkConnected = networkConnected
                )
            }

            is PhonebookContact -> {
                ItemCardPhonebook(
                    model = item,
                    navController = navController,
                    contactViewModel = viewModel
                )
            }

            is RosterNonUserExtension -> {
                // Elvis binds before ||, so a null settings object counts as disabled. With
                // settings null and the item equal to shomiExtension, the row is hidden, while a
                // null shomiExtension lets every extension through.
                val shouldDisplay = SettingsStateProvider.INSTANCE.settings?.isShomiEnabled ?: false ||
                        item != shomiExtension
                if (shouldDisplay) {
                    ItemCardNonUserExtension(
                        model = item,
                        navController = navController,
                        contactViewModel = viewModel
                    )
                }
            }
        }
    }
}
