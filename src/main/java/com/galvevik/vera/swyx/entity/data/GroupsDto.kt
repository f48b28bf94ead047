/*
 * Pairs a group id with its name, both read-only and filled by Gson.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class GroupsDto {
    @SerializedName("GroupId")
    val mGroupId: Int? = null

    @SerializedName("Name")
    val name: String? = null
}
