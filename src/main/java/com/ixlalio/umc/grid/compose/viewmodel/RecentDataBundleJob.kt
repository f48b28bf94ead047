/*
 * Assembles a DataBundle from call logs, portal voicemails and the roster, local contacts,
 * extensions and phonebook contacts of a ContactsBundle.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallLogData
import com.ixlalio.umc.grid.compose.viewmodel.recent.ContactsBundle
import com.ixlalio.umc.grid.compose.viewmodel.recent.DataBundle

internal class RecentDataBundleJob {
    /**
     * Nothing here suspends, and each list is passed into the bundle as given, with no filtering
     * or mapping here.
     */
    suspend operator fun invoke(
        logs: List<CallLogData>,
        portalVoicemails: List<PortalVoicemailMessage>,
        contactsBundle: ContactsBundle
    ) = DataBundle(
        calls = logs,
        roster = contactsBundle.roster,
        vms = portalVoicemails,
        localContacts = contactsBundle.localContacts,
        extensions = contactsBundle.extensions,
        phonebookContacts = contactsBundle.phonebookContacts
    )
}
