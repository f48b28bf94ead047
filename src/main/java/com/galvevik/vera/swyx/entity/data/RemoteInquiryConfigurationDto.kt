/*
 * Remote inquiry settings parsed by Gson: a PIN string, with flags for enabled, for using the PIN
 * and for whether a PIN is set.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class RemoteInquiryConfigurationDto {
    @SerializedName("PIN")
    private var pin: String? = null

    @SerializedName("Enabled")
    private var enabled: Boolean? = null

    @SerializedName("UsePin")
    private var usePin: Boolean? = null

    @SerializedName("PinSet")
    private var pinSet: Boolean? = null

}
