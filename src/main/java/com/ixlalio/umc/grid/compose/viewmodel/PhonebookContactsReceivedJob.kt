/*
 * Converts received phonebook contacts to view-model contact data with the given grouping and
 * publishes the list through PhonebookContactsFlowUpdater.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhonebookContactsReceivedJob(
    private val contacts: List<PhonebookContact>,
    private val viewModel: DataViewModel,
    private val grouped: PhonebookGrouped
) {
    suspend operator fun invoke() {
        // Mapping runs on the caller's dispatcher, in the view model's scope so its conversion
        // function is reachable.
        val phoneBookList = contacts.map { with(viewModel) { it.toPhoneBookContactData(grouped) } }
        // Only the updater call moves to the main dispatcher, after every contact has been
        // converted.
        withContext(Dispatchers.Main) {
            PhonebookContactsFlowUpdater(viewModel, phoneBookList)()
        }
    }
}
