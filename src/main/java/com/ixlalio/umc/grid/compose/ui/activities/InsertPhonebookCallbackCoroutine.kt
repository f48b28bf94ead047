/*
 * Reads the grouped phonebook from the client, copies its non-null contacts before leaving the
 * calling context, then updates three view models on the main dispatcher.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import com.galvevik.vera.grid.phonebook.clients.PhonebookGroupedClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun insertPhonebookCallbackCoroutine(
    client: PhonebookGroupedClient,
    activity: ColigoMainActivity
) {
    val phonebookGrouped = client.get() as? PhonebookGrouped ?: return
    // Snapshot the contacts before switching to Main
    val contacts = phonebookGrouped.contacts.filterNotNull().toList()
    // Switch to main thread for UI updates
    withContext(Dispatchers.Main) {
        activity.contactListViewModel.setPhonebookGrouped(phonebookGrouped)
        // Gets the copied list, so null entries in contacts never reach it, together with the full
        // grouping.
        activity.dataViewModel.onPhonebookContactsReceived(contacts,phonebookGrouped)
        activity.recentViewModel.setPhonebookGrouped(phonebookGrouped)
    }
}
