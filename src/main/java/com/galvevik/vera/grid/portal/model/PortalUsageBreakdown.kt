/*
 * Groups usage into data, voice and SMS entries; each is optional and null when absent.
 */
package com.galvevik.vera.grid.portal.model

data class PortalUsageBreakdown(
    val data: PortalUsageItem? = null,
    val voice: PortalUsageItem? = null,
    val sms: PortalUsageItem? = null,
)
