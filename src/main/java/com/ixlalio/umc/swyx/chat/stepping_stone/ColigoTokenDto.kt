package com.ixlalio.umc.swyx.chat.stepping_stone

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

/**
 * Body of the stepping stone "coligo/token" answer. Gson reads it from the server and Jackson
 * writes and reads the stored copy in TokenRepository, so both use the same field names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ColigoTokenDto {

    @SerializedName(value = "access_token")
    @JsonProperty("access_token")
    var accessToken: String? = null

    @SerializedName(value = "token_type")
    @JsonProperty("token_type")
    var tokenType: String? = null

    @SerializedName(value = "expires_in")
    @JsonProperty("expires_in")
    var expiresIn: Int = 0
}
