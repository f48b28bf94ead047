/*
 * Captures the current layout state of a ConstraintLayoutScope as a RawConstraintSet; the first
 * call stores it in both start and end, and each later call, once both are non-null, offers it to
 * the channel without suspending.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

class CheckboxItemConstraintUpdate(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : (() -> Unit){

    override fun invoke() {
        val set = RawConstraintSet(scope.containerObject.clone())
        if (start.value != null && end.value != null) {
            channel.trySend(set)
        } else {
            start.value = set
            // end takes start's value, so after the first call both hold the same set instance.
            end.value = start.value
        }
    }
}
