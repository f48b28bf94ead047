/*
 * Stores local contacts on the view model, passing null as empty.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.grid.phonebook.local.LocalContact

fun SwyxContactListViewModel.applyLocalContacts(localContacts: List<LocalContact>?) {
    setLocalContacts(localContacts ?: emptyList())
}
