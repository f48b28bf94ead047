/*
 * Captures a ConstraintLayout scope's constraints after composition. The first capture seeds both
 * start and end, and later captures go through the channel instead.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

class ContactDisplayNameSetAction(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>) : () -> Unit {

    override fun invoke() {
        val constraintSet = RawConstraintSet(scope.containerObject.clone())

        // Once both states are initialised, later constraint sets go through the channel
        if (start.value != null && end.value != null) {
            // The result of trySend is ignored, so a set the channel refuses is dropped without an
            // error.
            channel.trySend(constraintSet)
        } else {
            start.value = constraintSet
            // end takes the same instance as start, so both begin with one constraint set.
            end.value = start.value
        }
    }
}
