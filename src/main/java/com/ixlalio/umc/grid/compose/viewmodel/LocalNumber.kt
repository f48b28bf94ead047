/*
 * Pairs a number with its contactNumberType; Gson maps both to same-named JSON keys.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.google.gson.annotations.SerializedName

data class LocalNumber(@SerializedName("contactNumberType") val contactNumberType:String,
                       @SerializedName("number") val number:String)
