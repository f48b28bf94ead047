package com.ixlalio.umc.grid.compose.ui.screens.contacts

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/**
 * Stores the current constraint set as start and end on the first run; afterwards sends it to the channel.
 */
class EmptyStateConstraintSetUpdate(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : Function0<Unit> {
    override fun invoke() {
        // Cloned so later changes to the container do not alter the stored set.
        val toConstraintSet = RawConstraintSet(scope.containerObject.clone())
        val startValue = start.value
        val endValue = end.value
        // On the first run both are null. Afterwards both hold a set, and updates go through the
        // channel.
        if (startValue != null && endValue != null) {
            // trySend never suspends. Its failure result is ignored.
            channel.trySend(toConstraintSet)
        } else {
            start.value = toConstraintSet
            end.value = start.value
        }
    }
}
