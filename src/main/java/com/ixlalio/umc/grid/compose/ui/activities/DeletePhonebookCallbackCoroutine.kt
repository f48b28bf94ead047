/*
 * Reads the grouped phonebook from the client and passes it to the contact list view model on the
 * main dispatcher.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import com.galvevik.vera.grid.phonebook.clients.PhonebookGroupedClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deletePhonebookCallbackCoroutine(
    client: PhonebookGroupedClient,
    activity: ColigoMainActivity
) {
    // A null or non-PhonebookGrouped result ends the call with no update.
    val pb = client.get() as? PhonebookGrouped ?: return
    withContext(Dispatchers.Main) {
        activity.contactListViewModel.setPhonebookGrouped(pb)
    }
}
