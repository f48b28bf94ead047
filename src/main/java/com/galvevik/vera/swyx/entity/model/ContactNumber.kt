/*
 * Pairs a phone number string with an integer number type, both read by Gson.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

data class ContactNumber (

        @SerializedName("Number")
        var number: String? = null,

        @SerializedName("NumberType")
        var type: Int? = null
)
