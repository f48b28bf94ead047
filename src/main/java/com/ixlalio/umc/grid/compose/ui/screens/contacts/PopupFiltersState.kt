/*
 * Builds the state of the contacts filter popup from stored preferences: readFromPrefs in the
 * companion reads one boolean per filter and returns a data class whose fields can still be
 * changed afterwards.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contacts

import android.content.Context

import com.ixlalio.umc.helper.ContactFiltersPrefs
import com.ixlalio.umc.helper.FlavorHelper

data class PopupFiltersState(
    var favourites: Boolean,
    var available: Boolean,
    var colleagues: Boolean,
    var shared: Boolean,
    var personal: Boolean,
    var groups: Boolean,
    var queues: Boolean,
    var local: Boolean,
) {
    companion object {
        /**
         * Every key is read with false as its fallback except colleagues_source_key, which passes
         * true.
         */
        fun readFromPrefs(context: Context): PopupFiltersState {
            val prefs = ContactFiltersPrefs(context)
            // Colleagues, groups and queues are never enabled in the smart mobile app flavor
            val smartMobileApp = FlavorHelper.isSmartMobileApp()

            // Because && short-circuits, the three gated preferences are never read in the smart
            // mobile app flavor, so colleagues is false even when stored as true.
            return PopupFiltersState(
                favourites = prefs.getBoolean("contact_filter_favourites_key", false),
                available = prefs.getBoolean("contact_filter_online_key", false),
                colleagues = !smartMobileApp && prefs.getBoolean("colleagues_source_key", true),
                shared = prefs.getBoolean("shared_source_key", false),
                personal = prefs.getBoolean("personal_source_key", false),
                groups = !smartMobileApp && prefs.getBoolean("group_source_key", false),
                queues = !smartMobileApp && prefs.getBoolean("queue_source_key", false),
                local = prefs.getBoolean("local_source_key", false),
            )
        }
    }
}
