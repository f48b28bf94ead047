/*
 * Reacts to the result of a logout: success resets the login activity, and failure is only logged
 * at debug level.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.util.Log
import com.galvevik.vera.grid.base.Callback

class MissingMobileSubscriptionCallback(
    private val activity: ColigoLoginActivity
) : Callback {
    override fun onSuccess() {
        activity.resetActivity()
    }

    override fun onError() {
        Log.d(ColigoLoginActivity.TAG, "onError: unsuccessful logout.")
    }
}
