/*
 * Builds a clickable modifier for the mobile device entry during composition. It keeps one
 * MutableInteractionSource at this call site across recompositions, turns off the press
 * indication, and sends the click to a new MobileDeviceClickAction that carries the view model,
 * device list, callbacks and context. The replace group, the source marker and the trace opened
 * here are each closed within the same invoke, in reverse order of opening.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel

internal class MobileDeviceClickableModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val viewModel: MyProfileViewModel,
    private val deviceList: SnapshotStateList<String>,
    private val disableOverrideDevice: (String) -> Unit,
    private val enableSOverrideDevice: (String) -> Unit,
    private val context: Context,
) : Function3<Modifier, Composer, Int, Modifier> {
    override fun invoke(
        composed: Modifier,
        composer: Composer,
        changed: Int,
    ): Modifier {
        // Opens a replace group so the remembered slot below keeps a stable place in the
        // composition. endReplaceGroup closes it just before the return, and without it the groups
        // would be left unbalanced.
        composer.startReplaceGroup(78257788)
        sourceInformation(composer, "C73@3031L39:ButtonComponents.kt#r1a6o0")
        if (isTraceInProgress()) {
            traceEventStart(78257788, changed, -1, "com.ixlalio.umc.grid.compose.ui.components.noRippleClickable.<anonymous> (ButtonComponents.kt:68)")
        }
        // remember { MutableInteractionSource() }
        sourceInformationMarkerStart(composer, -2103671997, "CC(remember):ButtonComponents.kt#9igjgp")
        // Composer.Empty means nothing is stored yet, as on the first composition. Only then is a
        // new source created and stored, so later recompositions reuse the same instance.
        var remembered = composer.rememberedValue()
        if (remembered == Composer.Empty) {
            remembered = MutableInteractionSource()
            composer.updateRememberedValue(remembered)
        }
        val interactionSource: MutableInteractionSource = remembered as MutableInteractionSource
        sourceInformationMarkerEnd(composer)
        // Passing null as the indication turns off visual press feedback. enabled, onClickLabel
        // and role pass through unchanged to clickable.
        val ret: Modifier =
            composed.clickable(
                interactionSource,
                null,
                enabled,
                onClickLabel,
                role,
                MobileDeviceClickAction(
                    viewModel,
                    deviceList,
                    disableOverrideDevice,
                    enableSOverrideDevice,
                    context,
                ),
            )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        // Closes the group opened at the start of invoke, after the guarded traceEventEnd.
        composer.endReplaceGroup()
        return ret
    }

}
