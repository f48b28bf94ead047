/*
 * Gson maps the capitalized JSON keys onto tokens and user id, while expiredTimeSeconds is matched
 * by its own Kotlin name.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

data class AccessToken(
    @SerializedName("AccessToken")
    val accessToken: String? = "",
    @SerializedName("RefreshToken")
    val refreshToken: String? = "",
    @SerializedName("UserId")
    val userId: Int? = -1,
    val expiredTimeSeconds: Long = 0
)
