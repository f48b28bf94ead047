package com.ixlalio.umc.grid.compose.ui.activities

/**
 * Same full reload as the added and removed jobs.
 */
internal fun callLogListReloadJob(activity: ColigoMainActivity) {
    // Just reload the saved call logs
    activity.loadSavedCallLogs()
}
