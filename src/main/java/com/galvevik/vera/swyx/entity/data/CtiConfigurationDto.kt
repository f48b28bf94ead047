/*
 * Holds three private, nullable settings that Gson fills from JSON: two flags and a controlled
 * number string. A key missing from the JSON leaves its field null.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class CtiConfigurationDto {
    @SerializedName("UseAsSystemPhone")
    private var useAsSystemPhone: Boolean? = null

    @SerializedName("IsDeliveryTo3pccEnabled")
    private var isDeliveryTo3pccEnabled: Boolean? = null

    @SerializedName("ControlledNumber")
    private var controlledNumber: String? = null

}
