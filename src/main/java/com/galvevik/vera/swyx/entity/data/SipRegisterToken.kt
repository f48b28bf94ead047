/*
 * Holds a preshared key as an integer list plus a SIP register id that is empty by default.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

data class SipRegisterToken(
    @SerializedName("PresharedKey") var presharedKey: List<Int>? = null,
    @SerializedName("SipRegisterId") val sipRegisterId: String = ""
)
