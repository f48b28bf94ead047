package com.ixlalio.umc.grid.compose.ui.activities

/**
 * A removal also reloads everything rather than deleting one entry.
 */
internal fun callLogRemovedReloadJob(activity: ColigoMainActivity) {
    // Just reload the saved call logs
    activity.loadSavedCallLogs()
}
