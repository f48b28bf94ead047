package com.ixlalio.umc.grid.compose.viewmodel.recent

/** Bundle of contact directory sources. */
internal data class ContactsBundle(
    val roster: List<RecentRosterData>,
    val localContacts: List<LocalContactData>,
    val extensions: List<NonUserExtensionData>,
    val phonebookContacts: List<PhonebookContactData>
)
