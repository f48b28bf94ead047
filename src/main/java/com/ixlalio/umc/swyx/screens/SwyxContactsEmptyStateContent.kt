/*
 * Lays out an empty-state view inside a ConstraintLayout scope: a pictogram, a centred message
 * below it and a button below the message. Each child's constraint object is remembered per set of
 * keys. Content first marks the tracker and composition source, then resets the scope and creates
 * fresh references before placing the children. After composition it snapshots the scope's
 * container into a RawConstraintSet. The first snapshot seeds both the start and end states, and
 * later snapshots are offered to the channel.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.ixlalio.umc.grid.compose.ui.components.Pictogram
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umca.compose.theme.DimensionResources
import com.ixlalio.umca.compose.theme.typography
import kotlinx.coroutines.channels.Channel

class SwyxContactsEmptyStateContent(private val contentTracker: MutableState<Unit>, private val compositionSource: Ref<CompositionSource>, private val scope: ConstraintLayoutScope, private val channel: Channel<RawConstraintSet>, private val start: MutableState<RawConstraintSet?>, private val end: MutableState<RawConstraintSet?>, private val pictogramKey: PictogramKey, private val dims: DimensionResources.Dimensions, private val textMsg: String, private val onClick: () -> Unit, private val buttonText: String) {
    @Composable
    fun Content() {
        contentTracker.value = Unit
        // Only an Unknown source is replaced, so a source that is already set is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Resetting before createRefs makes the references start over on each recomposition rather
        // than continuing from the previous run.
        scope.reset()
        val (pictogramRef, text, button) = scope.createRefs()
        with(scope) {
            // The pictogram's constraint is rebuilt only when dims changes.
            Pictogram(pictogramKey, modifier = Modifier
                    .size(dims.settingsPictogramSize)
                    .constrainAs(pictogramRef, remember(dims) { SwyxContactsEmptyStatePictogramConstraint(dims) }))
            // The key includes pictogramRef because the text is constrained relative to the
            // pictogram.
            Text(text = textMsg, modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .constrainAs(text, remember(
                            pictogramRef, 
                            dims
                    ) { SwyxContactsEmptyStateTextConstraint(pictogramRef, dims) }), color = AppTheme.colors.neutral.color900.value.toColor(), 
                    style = typography.body1, 
                    textAlign = TextAlign.Center)
            // The key includes the text reference because the button is anchored below the
            // message.
            Button(onClick = onClick, modifier = Modifier.constrainAs(button, remember(
                    text, 
                    dims
            ) { SwyxContactsEmptyStateButtonConstraint(text, dims) }), shape = RoundedCornerShape(dims.buttonRadius), 
                    colors = ButtonDefaults.buttonColors(backgroundColor = AppTheme.colors.brand.color600.value.toColor(), 
                            contentColor = AppTheme.colors.neutral.color50.value.toColor()), 
                    content = {
                        SwyxContactsEmptyStateButtonContent(buttonText)
                    })
        }
        // SideEffect runs after each successful composition, so the container read here already
        // holds the constraints applied above.
        SideEffect {
            val constraintSet = RawConstraintSet(scope.containerObject.clone())
            // On the first composition both states are null, so start and end receive the same
            // set. Once both are non-null, every new snapshot goes to the channel instead.
            if (start.value == null || end.value == null) {
                start.value = constraintSet
                end.value = start.value
            } else {
                // trySend does not suspend. If the channel cannot accept the set, the failure
                // result is ignored and this snapshot is dropped.
                channel.trySend(constraintSet)
            }
        }
    }

}
