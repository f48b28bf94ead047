/*
 * Undoes the in-call state: sets the manual-presence return flag, clears call activity, then
 * stores and reapplies the given code before refreshing status.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.ixlalio.umc.grid.compose.viewmodel.applyPresenceFromPresenceCode

internal fun presenceAfterCallEnded(activity: ColigoMainActivity, localPresenceCode: String) {
    activity.profileViewModel.returnToManualPresence.value = true
    activity.profileViewModel.myCallActivity.value = ""
    activity.profileViewModel.myPresenceCode.value = localPresenceCode
    activity.profileViewModel.applyPresenceFromPresenceCode(localPresenceCode, activity)
    activity.profileViewModel.refreshDisplayedStatus(activity)
}
