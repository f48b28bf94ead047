/*
 * Reads the grouped roster from the client, copies its users and non-user extensions, picks the
 * first extension flagged isShomiExtension, then updates four view models on the main dispatcher.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.roster.clients.RosterGrouped
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun insertRosterCallbackCoroutine(
    client: RosterGroupedClient,
    activity: ColigoMainActivity
) {
    // Returns with no update when the result is null or not a RosterGrouped.
    val rosterGrouped = client.get() as? RosterGrouped ?: return

    // Snapshot the roster data before switching to Main
    val users = rosterGrouped.users.toList()
    val rosterNonUserExtension = rosterGrouped.rosterNonUserExtension.toList()
    val shomNonUserExtension =
        rosterNonUserExtension.firstOrNull { it.isShomiExtension }

    // Switch to main thread for UI updates
    withContext(Dispatchers.Main) {
        activity.contactListViewModel.setRosterGrouped(rosterGrouped)
        activity.recentViewModel.setRosterContacts(rosterGrouped)
        activity.dataViewModel.onUsersReceived(users)
        activity.dataViewModel.onRosterNonUserExtensions(rosterNonUserExtension)
        // Only the first flagged extension is forwarded; when none is flagged the sheet overlay is
        // left untouched.
        shomNonUserExtension?.let {
            activity.sheetOverlayViewModel.onShomiExtension(it.extension)
        }
    }
}
