/*
 * Passes received local contacts to three view models on the main thread.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.phonebook.local.LocalContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun obtainJob(activity: ColigoMainActivity, list: List<LocalContact>?) {
    // Null input throws NullPointerException; toList gives all three models one copied snapshot.
    val items = list!!.toList()
    withContext(Dispatchers.Main) {    // view models are updated on the main thread
        activity.recentViewModel.setLocalContacts(items)
        activity.contactListViewModel.setLocalContacts(items)
        activity.dataViewModel.onLocalContactsReceived(items)
    }
}
