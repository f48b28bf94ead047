/*
 * Snapshots the layout scope's container object as a RawConstraintSet. On the first update it
 * fills both the start and end states with that snapshot; after that it queues each new snapshot
 * on the channel.
 */
package com.ixlalio.umc.grid.compose.ui.picker

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

internal class ConstraintSetUpdate(
	private val scope: ConstraintLayoutScope,
	private val start: MutableState<RawConstraintSet?>,
	private val end: MutableState<RawConstraintSet?>,
	private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
	override fun invoke() {
		val newConstraintSet = RawConstraintSet(scope.containerObject.clone())

		if (start.value == null || end.value == null) {
			start.value = newConstraintSet

			// End gets the same snapshot as start, so both states hold one set until later updates
			// arrive through the channel.
			end.value = start.value
		} else {
			// trySend does not suspend, and its result is not checked here.
			channel.trySend(newConstraintSet)
		}
	}
}
