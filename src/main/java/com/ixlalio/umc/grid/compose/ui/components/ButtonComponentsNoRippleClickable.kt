/*
 * Builds a click modifier that shows no visual indication. When it is called inside a composition,
 * it remembers one interaction source in the current slot. It then applies clickable with a null
 * indication and the stored enabled flag, label, role and callback. The group, source-information
 * and trace calls around this work must stay balanced.
 */
package com.ixlalio.umc.grid.compose.ui.components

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

class ButtonComponentsNoRippleClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onClick: () -> Unit
) : (Modifier, Composer, Int) -> Modifier {
    override fun invoke(
        composed: Modifier,
        composer: Composer,
        changed: Int
    ): Modifier {
        // endReplaceGroup closes this replace group just before the return, so a return placed
        // earlier would leave the composer unbalanced.
        composer.startReplaceGroup(78257788)
        sourceInformation(composer, "C73@3031L39:ButtonComponents.kt#r1a6o0")
        // The trace start runs only while a trace is active, and the matching end call below has
        // the same guard.
        if (isTraceInProgress()) {
            traceEventStart(
                78257788,
                changed,
                -1,
                "com.ixlalio.umc.grid.compose.ui.components.noRippleClickable.<anonymous> (ButtonComponents.kt:68)"
            )
        }
        sourceInformationMarkerStart(
            composer,
            -2103671997,
            "CC(remember):ButtonComponents.kt#9igjgp"
        )
        // Remembered interaction source, created once per composition slot
        var value = composer.rememberedValue()
        // Empty marks the first pass through this slot. Later passes get the stored source back,
        // so press interactions carry across recompositions.
        if (value === Composer.Empty) {
            val interactionSource = MutableInteractionSource()
            composer.updateRememberedValue(interactionSource)
            value = interactionSource
        }
        val interactionSource = value as MutableInteractionSource
        sourceInformationMarkerEnd(composer)
        val clickable = composed.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = onClick
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceGroup()
        return clickable
    }
}
