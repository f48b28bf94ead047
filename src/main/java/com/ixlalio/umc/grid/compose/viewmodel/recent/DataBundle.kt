/*
 * Groups call logs and voicemails with the four contact sources that ContactsBundle also holds, as
 * one value.
 */
package com.ixlalio.umc.grid.compose.viewmodel.recent

import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage

internal data class DataBundle(
    val calls: List<CallLogData>,
    val roster: List<RecentRosterData>,
    val vms: List<PortalVoicemailMessage>,
    val localContacts: List<LocalContactData>,
    val extensions: List<NonUserExtensionData>,
    val phonebookContacts: List<PhonebookContactData>
)
