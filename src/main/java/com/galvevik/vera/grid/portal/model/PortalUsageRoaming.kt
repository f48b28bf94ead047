package com.galvevik.vera.grid.portal.model

/**
 * Roaming details: billshock as a number and country as a string, both nullable.
 */
data class PortalUsageRoaming(
    val billshock: Double? = null,
    val country: String? = null,
)
