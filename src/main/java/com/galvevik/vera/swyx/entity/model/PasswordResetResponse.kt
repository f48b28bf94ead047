/*
 * Gson model mapping the JSON keys Result and Detail; both fields are nullable.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

data class PasswordResetResponse(
    @SerializedName("Result")
    val result: Int?,
    @SerializedName("Detail")
    val detail: String?,
)
