/*
 * Builds a clickable modifier with no press indication whose click places a forced-mode call
 * through ForcedModeCallAction. invoke runs inside composition. It remembers one
 * MutableInteractionSource across recompositions, then passes it to clickable together with
 * enabled, onClickLabel and role. The call details are wrapped in a fresh ForcedModeCallAction on
 * each invocation. The replace group and the trace event are each opened and closed once per call,
 * and they must stay paired because the method has no early return.
 */
package com.ixlalio.umc.grid.compose.ui.components

import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

class NoRippleClickableModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val view: View,
    private val callableNumber: String,
    private val isHidden: Boolean,
    private val preferredCallerId: String,
    private val onDismissRequest: () -> Unit,
) : Function3<Modifier, Composer, Int, Modifier> {
    override fun invoke(thisComposed: Modifier, composer: Composer, changed: Int): Modifier {
        composer.startReplaceGroup(78257788)
        sourceInformation(composer, "C73@3031L39:ButtonComponents.kt#r1a6o0")
        if (isTraceInProgress()) {
            traceEventStart(
                78257788,
                changed,
                -1,
                "com.ixlalio.umc.grid.compose.ui.components.noRippleClickable.<anonymous> (ButtonComponents.kt:68)"
            )
        }

        // Remembered interaction source, created on first composition
        sourceInformationMarkerStart(composer, -2103671997, "CC(remember):ButtonComponents.kt#9igjgp")
        var remembered = composer.rememberedValue()
        // Composer.Empty means nothing is stored in this slot yet, so only the first composition
        // creates the source; later compositions get the same instance back.
        if (remembered === Composer.Empty) {
            remembered = MutableInteractionSource()
            composer.updateRememberedValue(remembered)
        }
        val interactionSource = remembered as MutableInteractionSource
        sourceInformationMarkerEnd(composer)

        val indication = null // No ripple effect

        // A new ForcedModeCallAction is built on every invocation, capturing the current view,
        // number, hidden flag, caller id and dismiss callback.
        val adjustedModifier = thisComposed.clickable(
            interactionSource = interactionSource,
            indication = indication,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = ForcedModeCallAction(view, callableNumber, isHidden, preferredCallerId, onDismissRequest)
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        // Closes the group opened by startReplaceGroup at the top; removing either call would
        // leave the composer's groups unbalanced.
        composer.endReplaceGroup()
        return adjustedModifier
    }
}
