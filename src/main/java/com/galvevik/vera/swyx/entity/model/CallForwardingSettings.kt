/*
 * Gson maps the capitalized JSON keys of a forwarding configuration onto nullable fields, grouping
 * three CallForwardingRule objects for the unconditional, no-reply and busy cases together with
 * parallel-call, announcement and voicemail options.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

data class CallForwardingSettings(
    @SerializedName("Unconditional")
    var unconditional: CallForwardingRule? = null,
    @SerializedName("NoReply")
    val noReply: CallForwardingRule? = null,
    @SerializedName("Busy")
    val busy: CallForwardingRule? = null,
    @SerializedName("IsParallelCallsEnabled")
    val isParallelCallsEnabled: Boolean? = null,
    @SerializedName("ParallelNumbers")
    val parallelNumbers: List<String>? = null,
    @SerializedName("AnnouncementFilename")
    val announcementFilename: String? = null,
    @SerializedName("MaxRecordLengthForVoiceMail")
    val maxRecordLengthForVoiceMail: Int? = null,
    @SerializedName("VoiceMessageQuotaHandling")
    val voiceMessageQuotaHandling: Int? = null,
    @SerializedName("IsSmtpEnabled")
    val isSmtpEnabled: Boolean? = null,
    @SerializedName("VoiceTranscriptionEnabled")
    val voiceTranscriptionEnabled: Int? = null,
    @SerializedName("ServerDefaultVoiceTranscriptionEnabled")
    val serverDefaultVoiceTranscriptionEnabled: Int? = null
)
