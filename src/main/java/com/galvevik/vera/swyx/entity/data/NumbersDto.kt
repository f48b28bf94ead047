/*
 * One number entry set by Gson: an internal number, public numbers, an integer type and an owner,
 * all read-only.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class NumbersDto {
    @SerializedName("InternalNumber")
    val internalNumber: String? = null

    @SerializedName("PublicNumbers")
    val publicNumbers: List<String>? = null

    @SerializedName("Type")
    val type: Int? = null

    @SerializedName("Owner")
    val owner: String? = null

}
