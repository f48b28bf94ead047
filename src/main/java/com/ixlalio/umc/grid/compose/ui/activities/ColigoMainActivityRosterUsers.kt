/*
 * Forwards each roster user from a persisted-model collection to the data view model on the main
 * thread.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.roster.RosterUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ColigoMainActivity.updateRosterUsers(instances: Collection<PersistableModel>?) {
  withContext(Dispatchers.Main) {
    instances!!.forEach { instance ->
      if (instance is RosterUser) {
        dataViewModel.onUserUpdated(instance)
      }
    }
  }
}
