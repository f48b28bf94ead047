/*
 * Wraps a request to move a call's audio to one endpoint as a no-argument suspend action that
 * returns the Telecom result.
 */
package com.ixlalio.umc.telecom_stable.service

import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat

internal class RequestEndpointChangeAction(
    private val callControlScope: CallControlScope,
    private val endpoint: CallEndpointCompat,
) : suspend () -> CallControlResult {
    override suspend fun invoke(): CallControlResult = callControlScope.requestEndpointChange(endpoint)
}
