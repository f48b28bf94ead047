/*
 * Each call snapshots the ConstraintLayout scope's container into a RawConstraintSet. The first
 * snapshot seeds both the start and end states. Once both hold values, later snapshots are sent to
 * the channel.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

class ProfileBottomItemLayoutUpdate(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : Function0<Unit> {

    override fun invoke() {
        val rawConstraintSet = RawConstraintSet(scope.containerObject.clone())
        val s = start.value
        val e = end.value

        if (s != null && e != null) {
            // trySend never suspends. If the channel cannot take the value, this snapshot is
            // dropped.
            channel.trySend(rawConstraintSet)
        } else {
            start.value = rawConstraintSet
            // Both states now hold the same set, so the next call takes the channel branch.
            end.value = start.value
        }
    }
}
