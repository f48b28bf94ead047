/*
 * Flips the shared Boolean state on each invocation, so two calls restore the original value.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.runtime.MutableState

internal class TogglePersonalInfoExpandedAction(
    private val expandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expandedState.value = !expandedState.value
    }
}
