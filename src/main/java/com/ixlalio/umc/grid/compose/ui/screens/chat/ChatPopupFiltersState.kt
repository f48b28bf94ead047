/*
 * Holds the chat popup's personal and group filter flags as mutable properties, and builds an
 * instance from two booleans read through ContactFiltersPrefs with false passed as the fallback.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import android.content.Context
import com.ixlalio.umc.helper.ContactFiltersPrefs

data class ChatPopupFiltersState(
    var personal: Boolean,
    var groups: Boolean,
) {
    companion object {
        fun readFromPrefs(context: Context): ChatPopupFiltersState {
            val prefs = ContactFiltersPrefs(context)
            return ChatPopupFiltersState(
                prefs.getBoolean("chat_filter_personal", false),
                prefs.getBoolean("chat_filter_groups", false),
            )
        }
    }
}
