/*
 * Gson model of a reply envelope whose nullable result is read through NullOnEmptyArrayAdapter
 * rather than Gson's default handling, with jsonrpc defaulting to empty and id to null.
 */
package com.galvevik.vera.grid.portal.model

import com.galvevik.vera.grid.portal.NullOnEmptyArrayAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class GetVoicemailTranscriptResponse (
    val jsonrpc: String = "",
    @JsonAdapter(NullOnEmptyArrayAdapter::class)
    @SerializedName("result")
    val result: PortalVoicemailTranscript?,

    val id: String? = null
)
