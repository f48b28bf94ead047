/*
 * Turns vertical drag gestures into changes to a shared offset animation. Each callback launches
 * its own coroutine in the given scope rather than suspending inside the gesture detector, and the
 * offset builds up by adding the raw drag deltas.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Follows vertical drags with [offsetY]; on release, finishes the activity once the drag
 * reached [dismissThresholdPx], otherwise animates the offset back to zero.
 */
internal class VerticalDismissDragHandler(
    private val graceCoroutineScope: CoroutineScope,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val dismissThresholdPx: Float,
    private val activity: UmcaInCallActivity?,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragEnd = {
                graceCoroutineScope.launch {
                    // Because of abs, upward and downward drags both count: with a threshold of
                    // 300, an offset of -320 dismisses, while 290 animates back.
                    if (abs(offsetY.value) >= dismissThresholdPx) {
                        // If the activity is null, a drag past the threshold leaves the offset
                        // where it stopped.
                        activity?.finish()
                    } else {
                        offsetY.animateTo(0f, tween(250))
                    }
                }
            },
            onDragCancel = {
                graceCoroutineScope.launch {
                    // A cancelled drag always returns to rest, however far it went.
                    offsetY.animateTo(0f, tween(250))
                }
            },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                graceCoroutineScope.launch {
                    // snapTo moves the content with the finger without animating; adding each
                    // delta to the current value keeps a running total.
                    offsetY.snapTo(offsetY.value + dragAmount)
                }
            }
        )
    }

}
