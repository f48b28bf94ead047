/*
 * A contact's presence: an integer status, its display text and whether forwarding is enabled.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class SwyxContactPresenceStateDto {
    @SerializedName("Status")
    val presenceStatus: Int? = null

    @SerializedName("StatusText")
    val statusText: String? = null

    @SerializedName("IsForwardingEnabled")
    val isForwardingEnabled: Boolean? = null

}
