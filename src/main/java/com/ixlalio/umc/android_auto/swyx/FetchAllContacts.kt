package com.ixlalio.umc.android_auto.swyx

import com.galvevik.vera.utils.common.interfaces.ContactItem

/** Loads the screen's filtered contacts. */
private suspend fun SwyxAutoContactSearchScreen.fetchAllContacts(): List<ContactItem> =
    fetchFilteredContacts()
