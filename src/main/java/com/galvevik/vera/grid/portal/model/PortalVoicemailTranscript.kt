/*
 * Voicemail transcript read by Gson, where every field, including date, is a nullable String.
 */
package com.galvevik.vera.grid.portal.model

import com.google.gson.annotations.SerializedName

data class PortalVoicemailTranscript(
    @SerializedName("id") val id: String?,
    @SerializedName("text") val text: String?,
    @SerializedName("date") val date: String?,
)
