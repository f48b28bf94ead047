/*
 * Top-level usage payload made of the period, the per-category breakdown, roaming details and
 * lama, all of them optional.
 */
package com.galvevik.vera.grid.portal.model

data class PortalUsageResult(
    val period: PortalUsagePeriod? = null,
    val usage: PortalUsageBreakdown? = null,
    val roaming: PortalUsageRoaming? = null,
    val lama: Double? = null,
)
