/*
 * Wraps contact presence entries with a server process reference and a timestamp.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class SwyxContactsPresenceListDTO {
    @SerializedName("List")
    val list: MutableList<SwyxContactPresenceDto> = ArrayList()

    @SerializedName("ServerProcessRef")
    private val serverProcessRef: String? = null

    /**
     * Gson reads the key spelled Timstamp; the property name plays no part in matching.
     */
    @SerializedName("Timstamp")
    private val timestamp: Long? = null

}
