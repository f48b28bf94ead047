/*
 * Feature profile filled by Gson: an id, a name, a description and a list of integer feature
 * codes; absent keys leave fields null.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class FeatureProfileDto {
    @SerializedName("FeatureProfileId")
    private var featureProfileId: Int? = null

    @SerializedName("Name")
    private var name: String? = null

    @SerializedName("Description")
    private var description: String? = null

    @SerializedName("EnabledFeatures")
    private var enabledFeatures: List<Int>? = null

}
