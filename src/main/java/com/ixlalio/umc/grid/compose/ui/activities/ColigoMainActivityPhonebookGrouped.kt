/*
 * Fetches a grouped phonebook from the client and, on the main thread, hands it and its non-null
 * contacts to three view models.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import com.galvevik.vera.grid.phonebook.clients.PhonebookGroupedClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ColigoMainActivity.updatePhonebookGrouped(client: PhonebookGroupedClient) {
  // A null result ends the update without touching any view model.
  val phonebook = client.get() ?: return

  if (phonebook is PhonebookGrouped) {
    val users = phonebook.contacts.filterNotNull().toList()

    withContext(Dispatchers.Main) {
      contactListViewModel.setPhonebookGrouped(phonebook)
      dataViewModel.onPhonebookContactsReceived(users, phonebook)
      recentViewModel.setPhonebookGrouped(phonebook)
    }
  }
}
