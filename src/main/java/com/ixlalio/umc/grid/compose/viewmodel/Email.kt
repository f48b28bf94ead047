/*
 * Gson maps the JSON keys "value" and "label" onto these fields.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.google.gson.annotations.SerializedName

data class Email(
    @SerializedName("value")
    val email: String,
    @SerializedName("label")
    val label: String
)
