/*
 * One forwarding rule as Gson reads it: an integer state, a target number and an integer timeout.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class ForwardingModeDto {
    @SerializedName("State")
    private var state: Int? = null

    @SerializedName("Number")
    private var number: String? = null

    @SerializedName("Timeout")
    private var timeout: Int? = null

}
