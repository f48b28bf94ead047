package com.ixlalio.umca

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared application state.
 *
 * [isAppInForeground] — whether the app is in the foreground.
 * [isAndroidAutoOpen] — whether Android Auto is open.
 */
object AppStateHolder {
    /**
     * Starts true, so readers assume foreground until the first update.
     */
    val isAppInForeground = MutableStateFlow(true)
    var isAndroidAutoOpen = false
}
