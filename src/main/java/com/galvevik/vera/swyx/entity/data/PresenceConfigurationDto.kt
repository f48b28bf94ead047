/*
 * Mutable presence settings that Gson fills: two flags, away and appointment texts, expiration
 * strings and a login device type.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class PresenceConfigurationDto {
    @SerializedName("DoNotDisturb")
    var doNotDisturb: Boolean? = null

    @SerializedName("IsAway")
    var isAway: Boolean? = null

    /**
     * Defaults to an empty string when AwayText is absent; an explicit JSON null still sets it to
     * null.
     */
    @SerializedName("AwayText")
    var awayText: String? = ""

    @SerializedName("AppointmentText")
    var appointmentText: String? = null

    @SerializedName("AppointmentExpiration")
    var appointmentExpiration: String? = null

    @SerializedName("Expiration")
    var expiration: String? = null

    @SerializedName("LoginDeviceType")
    var loginDeviceType: Int? = null


}
