/*
 * Replaces the filtered user list, then bumps the contacts version once the list is fully rebuilt.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.utils.common.interfaces.ContactItem

fun SwyxContactListViewModel.publishFilteredUsers(filtered: List<ContactItem>) {
    _filteredUsers.clear()
    _filteredUsers.addAll(filtered)
    bumpContactsVersion()
}
