/*
 * Holds a location's dialing context as read-only strings (country code, area code, and the public
 * access, international and long-distance prefixes) alongside a numeric location id, all set by
 * Gson.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class LocationDto {
    @SerializedName("LocationId")
    val locationId: Int? = null

    @SerializedName("CountryCode")
    val countryCode: String? = null

    @SerializedName("AreaCode")
    val areaCode: String? = null

    @SerializedName("PublicAccessPrefix")
    val publicAccessPrefix: String? = null

    @SerializedName("InternationalCallPrefix")
    val internationalCallPrefix: String? = null

    @SerializedName("LongDistCallPrefix")
    val longDistCallPrefix: String? = null

}
