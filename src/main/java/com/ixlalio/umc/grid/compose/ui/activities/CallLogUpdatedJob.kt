/*
 * Forwards an updated call log to the activity's data view model.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.callhistory.CallLog

internal fun callLogUpdatedJob(activity: ColigoMainActivity, log: CallLog) {
    activity.dataViewModel.onCallLogUpdated(log)
}
