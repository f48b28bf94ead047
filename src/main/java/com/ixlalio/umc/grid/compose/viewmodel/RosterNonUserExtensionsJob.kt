/*
 * Converts roster non-user extensions to view-model data on the caller's dispatcher, then sets
 * nonUserExtensionsFlow to the result on the main dispatcher.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.roster.RosterNonUserExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RosterNonUserExtensionsJob(
    private val list: List<RosterNonUserExtension>,
    private val viewModel: DataViewModel
) {
    suspend operator fun invoke() {
        val nonUserExtensions = list.map { it.toNonUserExtensionData() }
        withContext(Dispatchers.Main) {
            // An empty input list still overwrites the flow, clearing it.
            viewModel.nonUserExtensionsFlow.value = nonUserExtensions
        }
    }
}
