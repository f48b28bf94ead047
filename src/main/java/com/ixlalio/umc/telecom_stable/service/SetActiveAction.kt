/*
 * Wraps the Telecom request to make a call active as a no-argument suspend action that returns its
 * result.
 */
package com.ixlalio.umc.telecom_stable.service

import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope

internal class SetActiveAction(
    private val callControlScope: CallControlScope,
) : suspend () -> CallControlResult {
    override suspend fun invoke(): CallControlResult = callControlScope.setActive()
}
