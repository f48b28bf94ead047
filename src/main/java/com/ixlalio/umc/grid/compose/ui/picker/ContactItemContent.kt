/*
 * Renders one row of a lazy contact list. It picks the card composable that matches the runtime
 * type of the item at the given index and routes that card's click to the matching callback. For
 * roster users and phonebook contacts, the click reads two fields from the item when it fires; for
 * non-user extensions, the whole item goes to the callback.
 */
package com.ixlalio.umc.grid.compose.ui.picker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterUser
import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel

internal class ContactItemContent(
	private val items: List<PersistableModel>,
	private val viewModel: ContactListViewModel,
	private val onRosterContact: (accountId: String, userId: String) -> Unit,
	private val onPhoneBook: (userId: String, selectedNumber: String) -> Unit,
	private val onNonUserExtension: (contact: RosterNonUserExtension) -> Unit,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// The index must be within items. An item of any other PersistableModel type matches no
		// branch and renders nothing.
		when (val item = items[index]) {
			is RosterUser -> {
				ItemCardRoster(item, viewModel) {
					val userID = item.getFieldValue(RosterUser.ID).toString()
					val extension = item.getFieldValue(RosterUser.EXTENSION).toString()
					onRosterContact(userID, extension)
				}
			}

			is PhonebookContact -> {
				// If the extension or the number data is missing, an empty string is passed to
				// onPhoneBook instead.
				ItemCardPhonebook(
					contact = item,
					viewModel = viewModel,
					onPhoneBook = {
						val userID = item.getData(PhonebookContact.EXTENSION) ?: ""
						val extension = item.getData(PhonebookContact.DATA_NUMBERS) ?: ""

						onPhoneBook(userID, extension)
					},
				)
			}

			is RosterNonUserExtension -> {
				ItemCardNonUserExtension(item, viewModel, onNonUserExtension)
			}
		}
	}
}
