package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.ContactsBundle
import com.ixlalio.umc.grid.compose.viewmodel.recent.LocalContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.NonUserExtensionData
import com.ixlalio.umc.grid.compose.viewmodel.recent.PhonebookContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentRosterData

private class ContactsBundleAssembler {
    suspend operator fun invoke(
        first: List<RecentRosterData>,
        second: List<NonUserExtensionData>,
        third: List<PhonebookContactData>,
        fourth: List<LocalContactData>
    ): ContactsBundle {
        // Argument order differs from the bundle's field order: fourth becomes localContacts and
        // second becomes extensions. The distinct list types stop a swap from compiling.
        return ContactsBundle(
            roster = first,
            localContacts = fourth,
            extensions = second,
            phonebookContacts = third
        )
    }
}
