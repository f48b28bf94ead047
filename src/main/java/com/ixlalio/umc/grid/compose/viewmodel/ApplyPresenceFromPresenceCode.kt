/*
 * Sets the user's own presence from a presence code, then refreshes the visual state and the
 * displayed status; only the non-forced path saves the code.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.content.Context

import com.ixlalio.umc.utils.common.Logger

internal fun MyProfileViewModel.applyPresenceFromPresenceCode(presenceCode: String, context: Context) {
    // When this flag is false, the given code is ignored and busy is forced without being saved.
    if (!(returnToManualPresence.value as Boolean)) {
        myPresenceCode.value = "busy"
        myCallActivity.value = ""
        applyPresenceVisualState("busy")
        refreshDisplayedStatus(context)
        return
    }

    // Blank codes, such as "  ", become online.
    myPresenceCode.value = if (presenceCode.isBlank()) "online" else presenceCode
    myCallActivity.value = ""
    applyPresenceVisualState(myPresenceCode.value)
    savePresenceToDataStore(myPresenceCode.value)
    Logger.i("MyPresence from PC - presenceCode:" + myPresenceCode.value)
    refreshDisplayedStatus(context)
}
