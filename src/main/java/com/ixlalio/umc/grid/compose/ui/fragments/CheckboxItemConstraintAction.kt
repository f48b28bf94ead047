/*
 * Captures the scope's container object as a RawConstraintSet on every invocation. The first
 * capture fills both the start and end states with the same set, and every later capture is sent
 * through the channel instead.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

class CheckboxItemConstraintAction(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : Function0<Unit> {

    override fun invoke() {
        // A new RawConstraintSet is built from scope.containerObject.clone() on each call,
        // whichever branch is taken afterwards.
        val constraints = RawConstraintSet(scope.containerObject.clone())
        // Once both states are set, further constraint sets go through the channel
        if (start.value != null && end.value != null) {
            // trySend does not suspend and its result is not checked, so a set the channel cannot
            // accept at that moment is not delivered.
            this.channel.trySend(constraints)
        } else {
            start.value = constraints
            // end receives the same instance as start, so later calls take the channel branch
            // until either state is set back to null.
            end.value = start.value
        }
    }
}
