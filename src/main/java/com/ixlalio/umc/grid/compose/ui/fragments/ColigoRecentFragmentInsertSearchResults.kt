/*
 * Converts the search client's filtered call history into UI items and shows them on the main
 * thread; missing clients or other result types return early.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.galvevik.vera.grid.callhistory.clients.CallHistoryFiltered
import com.ixlalio.umc.grid.compose.viewmodel.CallLogUiColigo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ColigoRecentFragment.insertSearchResults() {
	val searchResults =
		callLogSearchClient?.get() as? CallHistoryFiltered ?: return
	searchResults.calls
		.filter { item -> item.caller != null || item.isDirectionOutgoing }
		.asSequence()
		.map(::CallLogUiColigo)
		.toList<CallLogUiColigo>()
		.let {
			withContext(Dispatchers.Main) {
				showSearchItems(it)
			}
		}
}
