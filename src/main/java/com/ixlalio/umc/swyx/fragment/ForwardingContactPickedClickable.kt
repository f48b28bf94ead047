/*
 * Builds a Modifier transform for a contact row in the call forwarding settings. A click writes
 * the picked roster number into the forwarding rule the picker was opened for and sets that rule's
 * state to 1. It then hands the whole configuration to the view model and resets the picker state
 * it shares with the fragment.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import com.galvevik.vera.swyx.entity.model.CallForwardingSettings
import com.ixlalio.umc.swyx.viewmodel.SwyxForwardingViewModel
import kotlin.jvm.internal.Ref

/**
 * rosterContactNumber is a mutable holder, so each click reads the number held in its element at
 * that moment, not the one present when this object was built.
 */
class ForwardingContactPickedClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val contactPickerDirection: MutableState<Int>,
    private val fragment: SwyxSettingsForwardingFragment,
    private val forwardingConfiguration: CallForwardingSettings,
    private val rosterContactNumber: Ref.ObjectRef<String>,
    private val forwardingViewModel: SwyxForwardingViewModel,
    private val openContactPicker: MutableState<Boolean>,
) : ((Modifier) -> Modifier) {

    override fun invoke(modifier: Modifier): Modifier {
        return modifier.composed {
            val interactionSource = remember { MutableInteractionSource() }
            // The click compares contactPickerDirection with the fragment's type values in a fixed
            // order: unconditional, then busy, then no reply. A value that matches none of them,
            // such as -1, changes no rule, but the configuration is still saved and the picker
            // state is still reset.
            Modifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClickLabel = onClickLabel,
                role = role,
                onClick = {
                    if (contactPickerDirection.value == fragment.typeUnconditional) {
                        // Through ?., nothing is written when the unconditional rule is null; the
                        // same holds for busy and noReply below.
                        forwardingConfiguration.unconditional?.state = 1
                        val number = rosterContactNumber.element
                        forwardingConfiguration.unconditional?.number =
                            rosterContactNumber.element
                    } else if (contactPickerDirection.value == fragment.typeIFBusy) {
                        // Same pattern for the busy rule: state 1 and the held number.
                        forwardingConfiguration.busy?.state = 1
                        val number = rosterContactNumber.element
                        forwardingConfiguration.busy?.number = rosterContactNumber.element
                    } else if (contactPickerDirection.value == fragment.typeIfNoReply) {
                        // Same pattern for the no-reply rule, reached only when neither earlier
                        // type matched.
                        forwardingConfiguration.noReply?.state = 1
                        val number = rosterContactNumber.element
                        forwardingConfiguration.noReply?.number = rosterContactNumber.element
                    }

                    // save the picked number and close the contact picker
                    forwardingViewModel.setForwarding(forwardingConfiguration)
                    fragment._rosterNumbers.value = listOf()
                    fragment._ext.value = ""
                    fragment._showNumberPicker.value = false
                    openContactPicker.value = false
                    contactPickerDirection.value = -1
                }
            )
        }
    }
}
