/*
 * Converts received local contacts with the view model's mapper, then publishes them to the view
 * model's local contacts flow on the main dispatcher.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.phonebook.local.LocalContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LocalContactsReceivedTask(
    private val viewModel: DataViewModel,
    private val contacts: List<LocalContact>
) {
    suspend operator fun invoke() {
        val mapped = contacts.map { contact -> with(viewModel) { contact.toLocalContactData() } }
        // The conversion above runs on the caller's dispatcher; only the flow write moves to Main.
        withContext(Dispatchers.Main) {
            viewModel.localContactsFlow.value = mapped
        }
    }
}
