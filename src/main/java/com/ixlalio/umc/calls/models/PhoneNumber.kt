/*
 * Labelled phone number, read by Gson from the "value" and "label" fields.
 */
package com.ixlalio.umc.calls.models

import com.google.gson.annotations.SerializedName

data class PhoneNumber(
    @SerializedName("value")
    var number: String,
    @SerializedName("label")
    val label: String
)
