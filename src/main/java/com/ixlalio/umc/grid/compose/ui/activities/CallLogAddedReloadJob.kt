package com.ixlalio.umc.grid.compose.ui.activities

/**
 * Reloads the whole saved call log instead of inserting the single entry.
 */
internal fun callLogAddedReloadJob(activity: ColigoMainActivity) {
    // Just reload the saved call logs
    activity.loadSavedCallLogs()
}
