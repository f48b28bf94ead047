/*
 * One site's display data: id, optional name and number, optional active time plan, and regular
 * and holiday plan lists.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.galvevik.vera.grid.timeplans.TimePlansFullPayload
import java.util.UUID

data class SiteUi(
    val siteId: UUID,
    val name: String?,
    val number: String?,
    val activeTimePlan: TimePlansFullPayload.ActiveTimePlan?,
    val timePlans: List<TimePlansFullPayload.TimePlan>,
    val timePlanHolidays: List<TimePlansFullPayload.TimePlan>
)
