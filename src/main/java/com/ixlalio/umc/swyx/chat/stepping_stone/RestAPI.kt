/*
 * Retrofit interface for one call: a JSON POST to coligo/token under the client's base URL, parsed
 * into ColigoTokenDto.
 */
package com.ixlalio.umc.swyx.chat.stepping_stone

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface RestAPI {

    companion object {
        const val REST_ACCEPT_JSON = "Accept: application/json"
        const val REST_CONTENT_TYPE_JSON = "Content-Type: application/json"
    }

    @Headers(REST_ACCEPT_JSON, REST_CONTENT_TYPE_JSON)
    @POST("coligo/token")
    fun getColigoToken(
        @Header("Authorization") token: String): Call<ColigoTokenDto>
}
