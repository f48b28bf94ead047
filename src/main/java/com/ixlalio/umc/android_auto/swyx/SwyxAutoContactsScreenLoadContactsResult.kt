/*
 * Returns the contacts produced by getContacts, without changing them.
 */
package com.ixlalio.umc.android_auto.swyx

import com.galvevik.vera.utils.common.interfaces.ContactItem

internal suspend fun SwyxAutoContactsScreen.loadContactsResult(): List<ContactItem> {
    return getContacts()
}
