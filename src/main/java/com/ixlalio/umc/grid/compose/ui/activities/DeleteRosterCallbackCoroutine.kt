/*
 * Reads the grouped roster from the client and hands it only to the contact list view model, on
 * the main dispatcher.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.roster.clients.RosterGrouped
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteRosterCallbackCoroutine(
    client: RosterGroupedClient,
    activity: ColigoMainActivity
) {
    // A null or non-RosterGrouped result returns early, so no view model is changed.
    val rosterGrouped = client.get() as? RosterGrouped ?: return

    // Switch to main thread for UI updates
    withContext(Dispatchers.Main) {
        activity.contactListViewModel.setRosterGrouped(rosterGrouped)
    }
}
