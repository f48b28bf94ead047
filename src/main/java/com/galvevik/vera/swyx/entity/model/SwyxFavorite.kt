/*
 * One favorite entry that Gson reads from capitalized JSON keys, with an optional employee
 * contact, a dial number, a label and two dial flags.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

/**
 * Index is the only mutable field, so a favorite's position can be updated without copying.
 */
data class SwyxFavorite(
    @SerializedName("FavoriteId") val favoriteId: Int,
    @SerializedName("Employee") val employee: EmployeeContact?,
    @SerializedName("Index") var index: Int,
    @SerializedName("Number") val number: String,
    @SerializedName("Label") val label: String,
    @SerializedName("IsDialImmediatelyEnabled") val isDialImmediatelyEnabled: Boolean,
    @SerializedName("IsDirectCallEnabled") val isDirectCallEnabled: Boolean
)
