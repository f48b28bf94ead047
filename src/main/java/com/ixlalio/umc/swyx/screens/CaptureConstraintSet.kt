/*
 * Runs as a no-argument callback that wraps the scope's current container data in a
 * RawConstraintSet. It then routes that set by whether the two shared MutableState holders are
 * filled yet: it fills them directly, or afterwards hands the set to the Channel for a consumer.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

private class CaptureConstraintSet(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val containerData = scope.containerObject.clone()
        val constraints = RawConstraintSet(containerData)

        // The first snapshot initialises both states; later ones are sent through the channel.
        when {
            (start.value == null || end.value == null) -> {
                start.value = constraints
                // end gets the very same instance as start, so both hold one snapshot until
                // replaced.
                end.value = start.value
            }

            else -> {
                // trySend never suspends; if the channel cannot take the value, this snapshot is
                // dropped.
                channel.trySend(constraints)
            }
        }
    }
}
