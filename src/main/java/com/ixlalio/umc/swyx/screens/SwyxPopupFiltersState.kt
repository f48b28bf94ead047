/*
 * Holds five mutable popup filter flags in a data class, filled by readFromPrefs from a new
 * ContactFiltersPrefs built for the given Context.
 */
package com.ixlalio.umc.swyx.screens

import android.content.Context
import com.ixlalio.umc.helper.ContactFiltersPrefs

/**
 * Contact filter flags for the Swyx popup, read from
 * [ContactFiltersPrefs].
 */
data class SwyxPopupFiltersState(
    var favourites: Boolean,
    var available: Boolean,
    var colleagues: Boolean,
    var shared: Boolean,
    var local: Boolean
) {
    companion object {
        fun readFromPrefs(context: Context): SwyxPopupFiltersState {
            val prefs = ContactFiltersPrefs(context)
            // Each lookup passes false as its default. The available flag reads the online key,
            // and colleagues, shared and local read the source keys.
            return SwyxPopupFiltersState(
                favourites = prefs.getBoolean("contact_filter_favourites_key", false),
                available  = prefs.getBoolean("contact_filter_online_key", false),
                colleagues = prefs.getBoolean("colleagues_source_key", false),
                shared     = prefs.getBoolean("shared_source_key", false),
                local      = prefs.getBoolean("local_source_key", false)
            )
        }
    }
}
