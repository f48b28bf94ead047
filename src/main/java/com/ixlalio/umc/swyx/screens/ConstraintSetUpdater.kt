/*
 * Returns a callback that clones the layout scope's current constraints into a raw set, then
 * stores it in both shared states or sends it through the channel.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

fun constraintSetUpdater(
    scope: ConstraintLayoutScope,
    start: MutableState<RawConstraintSet?>,
    end: MutableState<RawConstraintSet?>,
    channel: Channel<RawConstraintSet>,
): () -> Unit = {
    val set = RawConstraintSet(scope.containerObject.clone())
    // First snapshot seeds both states; later ones are sent through the channel
    if (start.value == null || end.value == null) {
        start.value = set
        // Both states now hold the same snapshot object.
        end.value = start.value
    } else {
        // trySend never suspends, so if the channel cannot accept the set right now, this update
        // is dropped.
        channel.trySend(set)
    }
}
