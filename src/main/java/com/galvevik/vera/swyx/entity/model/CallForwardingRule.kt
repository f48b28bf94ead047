/*
 * One forwarding rule's state, target number and timeout, each null when absent from JSON.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

data class CallForwardingRule(
    @SerializedName("State")
    var state: Int? = null,
    @SerializedName("Number")
    var number: String? = null,
    @SerializedName("Timeout")
    var timeout: Int? = null
)
