/*
 * Carries a period's start and end as raw strings, without parsing them here.
 */
package com.galvevik.vera.grid.portal.model

data class PortalUsagePeriod(
    val start: String? = null,
    val end: String? = null,
)
