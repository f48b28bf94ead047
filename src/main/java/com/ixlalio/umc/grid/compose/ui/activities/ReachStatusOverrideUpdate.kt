/*
 * Reads the override expiry time in the caller's coroutine context, then applies it to the
 * activity on the main dispatcher.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReachStatusOverrideUpdate(private val activity: ColigoMainActivity) {

    suspend fun update() {
        val statusOverrides = activity.grid.reachManager.reachStatusInformation.overrides
        val expireTime = statusOverrides.statusOverrideExpireTime
        // withContext returns only after this block finishes, so update suspends until the
        // main-thread call completes.
        withContext(Dispatchers.Main) {
            reachStatusOverrideExpireTimeUpdate(activity, expireTime)
        }
    }
}
