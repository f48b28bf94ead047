/*
 * Holds a four-part service version that Gson reads from capitalized JSON keys; any missing part
 * stays null.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

data class ServiceVersionResponse(
    @SerializedName("Build") val build: Int? = null,
    @SerializedName("Major") val major: Int? = null,
    @SerializedName("Minor") val minor: Int? = null,
    @SerializedName("Revision") val revision: Int? = null
)
