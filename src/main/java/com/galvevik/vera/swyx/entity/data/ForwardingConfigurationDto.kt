/*
 * Groups the unconditional, busy and no-reply forwarding rules, each a nested ForwardingModeDto,
 * with parallel numbers, an announcement file name and a voicemail length limit.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ForwardingConfigurationDto {
    @SerializedName("Unconditional")
    private var unconditional: ForwardingModeDto? = null

    @SerializedName("Busy")
    private var busy: ForwardingModeDto? = null

    @SerializedName("NoReply")
    private var noReply: ForwardingModeDto? = null

    /**
     * Starts as an empty list, so it stays empty rather than null when the key is missing.
     */
    @SerializedName("ParallelNumbers")
    private val parallelNumbers: MutableList<String> = ArrayList()

    @SerializedName("IsParallelCallsEnabled")
    private var isParallelCallsEnabled: Boolean? = null

    @SerializedName("AnnouncementFilename")
    private var announcementFilename: String? = null

    @SerializedName("MaxRecordLengthForVoiceMail")
    private var maxRecordLengthForVoiceMail: Int? = null

}
