/*
 * Turns a map of sites keyed by UUID into TimePlansUi and publishes it through a StateFlow that
 * the UI collects. updateTimePlansList converts the payload with toUi, then sets the flow twice,
 * first to an empty value, so that a result equal to the current one is still emitted. toUi keeps
 * only sites whose time plan list is non-empty, puts a default plan first when the site lacks one,
 * and copies plans into new TimePlan objects by name and description.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import androidx.lifecycle.ViewModel

import com.galvevik.vera.R
import com.galvevik.vera.grid.timeplans.TimePlansFullPayload
import com.ixlalio.umc.grid.compose.ui.fragments.SiteUi
import com.ixlalio.umc.grid.compose.ui.fragments.TimePlansUi
import com.ixlalio.umca.App

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TimePlansViewModel : ViewModel() {

    companion object {
        /**
         * A site plan with this name counts as the default, so no extra default plan is added for
         * that site.
         */
        const val DEFAULT_TIME_PLAN_NAME = "0"
    }

    private val _ui = MutableStateFlow(TimePlansUi(emptyMap()))
    val ui: StateFlow<TimePlansUi> = _ui.asStateFlow()

    fun updateTimePlansList(payload: Map<UUID, TimePlansFullPayload.Site>) {
        val timePlansUi = payload.toUi()
        // Reset first so that a value equal to the current one is still emitted
        _ui.value = TimePlansUi(emptyMap())
        _ui.value = timePlansUi
    }

    fun Map<UUID, TimePlansFullPayload.Site>.toUi(): TimePlansUi {
        val outMap = mutableMapOf<UUID, SiteUi>()

        val defaultTimePlan = TimePlansFullPayload.TimePlan(
            DEFAULT_TIME_PLAN_NAME,
            App.appContext.getString(R.string.numbering_plans_scheduled_default)
        )

        // A site with null or empty timePlans is dropped entirely, even if it has holidays, so the
        // output can have fewer entries than the payload.
        forEach { (uuid, site) ->
            if (uuid != null && site != null && site.timePlans?.isNotEmpty() == true) {
                val sitePlans = site.timePlans.toMutableList()
                // Prepend the default time plan when the site doesn't list it
                if (sitePlans.none { it.name == defaultTimePlan.name }) {
                    sitePlans.add(0, defaultTimePlan)
                }
                outMap[uuid] = SiteUi(
                    siteId = uuid,
                    name = site.name,
                    number = site.number,
                    activeTimePlan = site.activeTimePlan,
                    timePlans = sitePlans.map {
                        TimePlansFullPayload.TimePlan(
                            it.name,
                            it.description
                        )
                    },
                    timePlanHolidays = site.timePlanHolidays?.map {
                        TimePlansFullPayload.TimePlan(
                            it.name,
                            it.description
                        )
                    } ?: emptyList()
                )
            }
        }
        return TimePlansUi(outMap.toMap())
    }

}
