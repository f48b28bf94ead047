/*
 * Process-wide event bus for the car UI; sendEvent publishes, and collectors read through events.
 */
package com.ixlalio.umc.android_auto.utils

import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AutoEventManager {

    val tag = AutoEventManager::class.simpleName
    /**
     * No replay and one extra buffer slot, so tryEmit never suspends, and collectors that start
     * later miss earlier events.
     */
    private val _events = MutableSharedFlow<AutoMessageEvent>(0, 1)
    val events: SharedFlow<AutoMessageEvent> = _events.asSharedFlow()

    fun sendEvent(event: AutoMessageEvent) {
        Log.d(tag, "Event sent $event")
        _events.tryEmit(event)
    }
}
