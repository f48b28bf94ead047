/*
 * Composes the display-name content of a ConstraintLayout and publishes its constraints. Each
 * composition writes contentTracker, which the measure policy reads, so content changes trigger
 * remeasurement. It then resets the layout scope and shows the name in a copyable text field.
 * After composition succeeds, it snapshots the scope's constraints into the start/end states or
 * the channel.
 */
package com.ixlalio.umc.swyx.screens

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.ConstraintSet
import androidx.constraintlayout.compose.RawConstraintSet
import com.ixlalio.umc.grid.compose.ui.components.ClipboardCopyTextField
import com.ixlalio.umc.swyx.viewmodel.SwyxContactDetailsViewModel
import kotlinx.coroutines.channels.Channel

class SwyxDisplayNameContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<ConstraintSet>,
    private val start: MutableState<ConstraintSet?>,
    private val end: MutableState<ConstraintSet?>,
    private val viewModel: SwyxContactDetailsViewModel
) {
    @Composable
    operator fun invoke()
     {
        contentTracker.value = Unit
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        scope.reset()
        ClipboardCopyTextField(
            if (viewModel.displayName.value.isNullOrEmpty()) {
                Log.i(TAG, "displayName was null")
               ""
            } else {
               viewModel.displayName.value!!
            },
            Modifier
        )



        SideEffect {

            // Cloning detaches the snapshot from the scope, which the next composition resets and
            // refills.
            val cloned = scope.containerObject.clone()
            val constraintSet = RawConstraintSet(cloned)
            // The first pass stores the constraint set, later passes hand it to the channel
            if (start.value != null && end.value != null) {
                channel.trySend(constraintSet)
            } else {
                start.value = constraintSet
                end.value = start.value
            }

        }
    }
}
