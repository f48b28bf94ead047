package com.galvevik.vera.grid.voicemail.model

import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage

/**
 * A voicemail as the recents and Android Auto screens show it; date is in seconds. hasTranscript is
 * set again once the transcript has been checked.
 */
data class VoicemailResponse(
    val id: Int?,
    val date: Long?,
    val caller: String?,
    val duration: Int?,
    val isNew: Int?,
    var hasTranscript: Int,
    val profileName: String?,
) {
    constructor(message: PortalVoicemailMessage) : this(
        message.id, message.date?.toLong(), message.caller, message.duration, message.isNew,
        message.hasTranscript ?: 0, message.profileName,
    )
}
