/*
 * Carries a contact's presence as Gson reads it: an integer status, its display text, and whether
 * forwarding is on.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

data class ContactPresenceState (

        @SerializedName("IsForwardingEnabled")
        var isForwardingEnabled: Boolean? = null,

        @SerializedName("Status")
        val presenceStatus: Int? = null,

        @SerializedName("StatusText")
        val statusText: String? = null
)
