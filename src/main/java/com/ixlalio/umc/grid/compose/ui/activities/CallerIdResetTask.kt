/*
 * Updates the ongoing-call banner and, when an override model is given, applies its caller ID and
 * suppression values through the grid's reach manager.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.util.Log
import com.galvevik.vera.grid.reach.ReachOverridesModel
import com.ixlalio.umc.calls.CallState

internal class CallerIdResetTask(
    private val activity: ColigoMainActivity,
    private val callState: CallState?,
    private val model: ReachOverridesModel?
) {
    fun run() {
        activity.callBannerViewModel.setOngoingCallBanner(callState)
        // The banner is updated even when model is null. Only the override step is skipped.
        val overrides = model ?: return
        Log.i(activity.tag, "Reset CallerID to: $overrides")
        activity.grid.reachManager.setCallerIdOverride(
            overrides.callerIdOverride,
            overrides.callerIdSuppressedOverride
        )
    }
}
