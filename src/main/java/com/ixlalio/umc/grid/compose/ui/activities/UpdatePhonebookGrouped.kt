/*
 * Passes the same grouped phonebook to both the contact list and the recent view models.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped

internal fun updatePhonebookGrouped(activity: ColigoMainActivity, value: PhonebookGrouped) {
    activity.contactListViewModel.setPhonebookGrouped(value)
    activity.recentViewModel.setPhonebookGrouped(value)
}
