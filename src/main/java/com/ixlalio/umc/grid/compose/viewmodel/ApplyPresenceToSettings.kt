/*
 * Sends a presence code to the grid settings manager, saves it locally, then applies it to the
 * view model on the main thread.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.content.Context

import com.galvevik.vera.grid.GridProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MyProfileViewModel.applyPresenceToSettings(context: Context, presenceCode: String) {
    val settingsManager = GridProvider.INSTANCE.obtain(context).settingsManager
    // Offline only sets the Boolean state to true; every other code sets it to false, then passes
    // a string state.
    when (presenceCode) {
        "offline" -> settingsManager.setPresenceState(true)
        "online" -> {
            settingsManager.setPresenceState(false)
            settingsManager.setPresenceState("online")
        }
        "away" -> {
            settingsManager.setPresenceState(false)
            settingsManager.setPresenceState("away")
        }
        "busy" -> {
            settingsManager.setPresenceState(false)
            settingsManager.setPresenceState("busy")
        }
        else -> {
            // Unrecognised codes reach settings as online, but the raw code is still saved and
            // applied below.
            settingsManager.setPresenceState(false)
            settingsManager.setPresenceState("online")
        }
    }
    savePresenceToDataStore(presenceCode)
    withContext(Dispatchers.Main) {
        setPresenceState(this@applyPresenceToSettings, presenceCode, context)
    }
}
