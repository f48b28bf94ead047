/*
 * Gson body carrying one email address, serialized under the key UserEmailAddress.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

data class PasswordResetRequest(
    @SerializedName("UserEmailAddress")
    val userEmailAddress: String,
)
