/*
 * Passes a saved roster's users to the data view model on the main thread.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.roster.clients.Roster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ColigoMainActivity.loadSavedRosterUsers(data: Roster?) {
  withContext(Dispatchers.Main) {
    // A null roster or user list skips the call.
    data?.users?.toList()?.let { savedUsers ->
      dataViewModel.onUsersReceived(savedUsers)
    }
  }
}
