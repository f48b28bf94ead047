/*
 * Plain holder for a token response as Gson maps it from the JSON keys access_token, token_type
 * and expires_in; a missing interval stays 0.
 */
package com.ixlalio.umc.swyx.chat.stepping_stone

import com.google.gson.annotations.SerializedName

class ColigoToken {

    @SerializedName(value = "access_token")
    var token: String? = null

    @SerializedName(value = "token_type")
    var tokenType: String? = null

    @SerializedName(value = "expires_in")
    var expirationInterval: Int = 0

    override fun toString(): String {
        return " token - $token \n  expiresIn - $expirationInterval"
    }
}
