/*
 * Keeps the fax station id untyped, so Gson stores any JSON value.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class FaxConfigurationDto {
    @SerializedName("FaxStationId")
    private var mFaxStationId: Any? = null

}
