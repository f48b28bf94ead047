/*
 * Describes one favorite as Gson reads it: a label, a number, an id, an index, two dialing flags
 * and a nested EmployeeContact. Properties are public and nullable, so absent keys leave them
 * null.
 */
package com.galvevik.vera.swyx.entity.data

import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.google.gson.annotations.SerializedName

class FavoriteDto {
    @SerializedName("Label")
    var label: String? = null

    @SerializedName("Number")
    var number: String? = null

    @SerializedName("FavoriteId")
    var favoriteId: Int? = null

    @SerializedName("Employee")
    var employeeDto: EmployeeContact? = null

    @SerializedName("Index")
    var index: Int? = null

    @SerializedName("IsDirectCallEnabled")
    var isDirectCallEnabled: Boolean? = null

    @SerializedName("IsDialImmediatelyEnabled")
    var isDialImmediatelyEnabled: Boolean? = null
}
