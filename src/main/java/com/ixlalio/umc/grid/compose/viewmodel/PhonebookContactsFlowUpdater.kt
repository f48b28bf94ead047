/*
 * Replaces the view model's phonebook contact list with the given data, on the caller's context.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.PhonebookContactData

internal class PhonebookContactsFlowUpdater(
    private val viewModel: DataViewModel,
    private val data: List<PhonebookContactData>
) {
    suspend operator fun invoke() {
        viewModel.phonebookContactsFlow.value = data
    }
}
