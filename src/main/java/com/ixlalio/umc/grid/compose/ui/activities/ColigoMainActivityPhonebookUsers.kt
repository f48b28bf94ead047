/*
 * Copies persisted models into a list and passes it to the contact list view model on the main
 * thread.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.database.PersistableModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ColigoMainActivity.updatePhonebookUsers(instances: Collection<PersistableModel>?) {
  // A null collection throws here, before the thread switch.
  val users = instances!!.toList()

  withContext(Dispatchers.Main) {
    contactListViewModel.updatePhonebookUsers(users)
  }
}
