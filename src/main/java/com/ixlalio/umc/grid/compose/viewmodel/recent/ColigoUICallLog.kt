/*
 * Holds one recent-call entry as an immutable value. It gathers display text, answer and
 * forwarding details, voicemail and recording flags, and optional contact matches from roster,
 * local, phonebook and extension sources next to the source CallLog and PortalVoicemailMessage.
 */
package com.ixlalio.umc.grid.compose.viewmodel.recent

import com.galvevik.vera.grid.callhistory.CallLog
import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage

/**
 * As a data class, equals, hashCode and copy cover every field, including rawCallLog and
 * voicemail. Only topic has a default, so each other field, nullable or not, must be passed when
 * it is built.
 */
data class ColigoUICallLog(
    val id: String,
    val name: String,
    val time: String,
    val cType: String?,
    val callee: String?,
    val caller: String?,
    val country: String?,
    val sessionId: String,
    val isAnswered: Boolean,
    val voicemailId: String?,
    val forwardedTo:String?,
    val showHourglass:Boolean,
    val topic: String? = null,
    val callBackNumber: String,
    val startTimeMillis: Long?,
    val pickedUpCaller: String?,
    val callRecordingId: String?,
    val direction: CallDirection,
    val isVoicemailSeen: Boolean,
    val answeredBy: RecentRosterData?,
    val rosterData: RecentRosterData?,
    val isTranscriptionAvailable: Boolean,
    val isCallRecordingAvailable: Boolean,
    val localContactData: LocalContactData?,
    val phonebookData:PhonebookContactData?,
    val nonUserExtensionData: NonUserExtensionData?,
    val rawCallLog: CallLog?,
    val voicemail: PortalVoicemailMessage?,
    val destinationName:String?
)
