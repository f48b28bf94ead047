/*
 * Gson model for an error body whose fields are read from capitalised JSON keys such as
 * HttpStatusCode and ErrorInfo.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor and Gson leaves -1 or
 * empty strings for missing keys.
 */
data class ErrorResponse(
    @SerializedName("HttpStatusCode")
    val code: Int? = -1,
    @SerializedName("HttpStatusReasonPhrase")
    val httpStatusReasonPhrase: String? = "",
    @SerializedName("ErrorInfo")
    val errorInfo: String? = "",
    @SerializedName("ErrorDetails")
    val errorDetails: String? = "",
    @SerializedName("SecurityErrorCode")
    val securityErrorCode: String? = "",
)
