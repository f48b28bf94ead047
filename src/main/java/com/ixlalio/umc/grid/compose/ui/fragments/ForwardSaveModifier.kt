/*
 * Makes a modifier whose click saves a call-forwarding override through the fragment's reach
 * manager and then resets the fragment's number-picking state. The number comes from a shared Ref,
 * so the value used is whatever the caller stored in num.element by the time of the click, not at
 * construction. Whether ifNoReply is null decides between the conditional and the unconditional
 * override.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import com.galvevik.vera.grid.reach.ReachForwardModel

import kotlin.jvm.internal.Ref

/**
 * ifNoReply only decides the branch and is never read further. timeout supplies the conditional
 * forward's value, and openContactPicker is a state the click sets to false.
 */
class ForwardSaveModifier(private val enabled: Boolean,
                          private val onClickLabel: String?,
                          private val role: Role?,
                          private val ifNoReply: ReachForwardModel?,
                          private val timeout: ReachForwardModel?,
                          private val fragment: ColigoSettingsForwardingFragment,
                          private val num: Ref.ObjectRef<String>,
                          private val openContactPicker: MutableState<Boolean>) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // Remembered so the same interaction source survives recompositions of this modifier.
        val interactionSource = remember {
            MutableInteractionSource()
        }
        // The four state resets run after the override call in both branches. They empty the
        // roster numbers and extension and hide the number picker and contact picker.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role, onClick = {
                // With a no-reply rule the forward is conditional and uses the timeout; otherwise it is unconditional
                if (ifNoReply != null) {
                    // A missing timeout or timeout value becomes an empty string. For example,
                    // ifNoReply set and timeout null calls
                    // setConditionalForwardOverride(num.element, "").
                    val value = timeout?.value ?: ""
                    fragment.grid.reachManager.setConditionalForwardOverride(num.element, value)
                } else {
                    // Taken only when ifNoReply is null; the timeout is not used here.
                    fragment.grid.reachManager.setUnconditionalForwardOverride(num.element)
                }
                fragment._rosterNumbers.value = emptyList()
                fragment._ext.value = ""
                fragment._showNumberPicker.value = false
                openContactPicker.value = false
            })
    }
}
