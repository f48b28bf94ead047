/*
 * Holds one voicemail entry that Gson fills from the JSON keys named in each SerializedName
 * annotation.
 */
package com.galvevik.vera.grid.portal.model

import com.google.gson.annotations.SerializedName

/**
 * An explicit JSON null still gives null despite the defaults, and isNew and hasTranscript are
 * Int, not Boolean.
 */
data class PortalVoicemailMessage(
    @SerializedName("id") val id: Int? = 0,
    @SerializedName("date") val date: Int? = 0,
    @SerializedName("caller") val caller: String? = "",
    @SerializedName("duration") val duration: Int? = 0,
    @SerializedName("is_new") val isNew: Int? = 0,
    @SerializedName("has_transcript") val hasTranscript: Int? = 0,
    @SerializedName("profile_name") val profileName: String? = "",
)
