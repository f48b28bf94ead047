/*
 * Receives the result of a stepping stone token request. When a non-empty token arrives, it
 * connects the activity's grid connection manager with it. The log prefix tags the success and
 * empty-token messages.
 */
package com.ixlalio.umc.swyx.activity

import android.util.Log
import com.ixlalio.umc.swyx.chat.stepping_stone.ColigoToken
import com.ixlalio.umc.swyx.chat.stepping_stone.SteppingStoneHelper

internal class SteppingStoneTokenCallback(
    private val activity: SwyxMainActivity,
    private val log: String
) : SteppingStoneHelper.OnSteppingStoneProvidedCallback {
    override fun onSteppingStoneTokenProvided(token: ColigoToken) {
        // A null token is treated like an empty one, so both skip the connection.
        val tokenValue = token.token ?: ""
        if (tokenValue.isNotEmpty()) {
            Log.i(
                activity.tag,
                "$log Stepping Stone token provided :: connect With Token"
            )
            activity.grid.connectionManager.connectWithToken(
                tokenValue,
                "com.ixlalio.umca",
                "1.2.11"
            )
        } else {
            Log.i(activity.tag, "$log Stepping Stone token is null")
        }
    }

    override fun onSteppingStoneTokenError(error: Throwable) {
        // Errors are only logged, and no connection is attempted.
        Log.i(activity.tag, "Stepping Stone token error :: ${error.message}")
    }
}
