/*
 * Gson model of a token reply, mapping snake_case JSON keys to camelCase properties via
 * SerializedName; every field is nullable and mutable.
 */
package com.galvevik.vera.grid.portal.model

import com.google.gson.annotations.SerializedName

data class PortalLoginResponse(
    @SerializedName("access_token")
    var accessToken: String? = "",

    @SerializedName("expires_in")
    var expiresIn: Int? = 0,

    @SerializedName("token_type")
    var tokenType: String? = "",

    @SerializedName("scope")
    var scope: String? = "",

    @SerializedName("refresh_token")
    var refreshToken: String? = "",
)
