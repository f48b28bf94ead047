/*
 * Restores presence from a saved code, clearing activity, sub-status and call activity, then
 * refreshes visuals and displayed status without saving.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.content.Context

internal fun MyProfileViewModel.applyPresenceFromSavedState(presenceCode: String, context: Context) {
    myPresenceCode.value = presenceCode
    myPresenceActivity.value = ""
    myPresenceSubStatus.value = ""
    myCallActivity.value = ""
    applyPresenceVisualState(presenceCode)
    refreshDisplayedStatus(context)
}
