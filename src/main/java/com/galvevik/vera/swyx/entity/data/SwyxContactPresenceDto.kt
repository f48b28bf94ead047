/*
 * Ties one employee at a site to a nested presence state, all read-only and filled by Gson.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class SwyxContactPresenceDto {
    @SerializedName("SiteId")
    val siteId: String? = null

    @SerializedName("EmployeeId")
    val employeeId: String? = null

    @SerializedName("Presence")
    val presenceState: SwyxContactPresenceStateDto? = null

}
