/*
 * Holds one usage entry as Gson reads it. Every field is nullable and defaults to null, so a key
 * missing from the payload leaves its field null.
 */
package com.galvevik.vera.grid.portal.model

import com.google.gson.annotations.SerializedName

data class PortalUsageItem(
    val amount: Double? = null,
    val product: String? = null,
    val type: String? = null,
    val valuta: String? = null,
    val addon: String? = null,
    @SerializedName("addon_description")
    val addonDescription: String? = null,
    val duration: Double? = null,
    @SerializedName("outside_bundle_costs")
    val outsideBundleCosts: Double? = null,
    @SerializedName("roaming_costs")
    val roamingCosts: Double? = null,
    val percent: Int? = null,
    val formatter: String? = null,
    val formattedDuration: Int? = null,
    val formattedAmount: Int? = null,
)
