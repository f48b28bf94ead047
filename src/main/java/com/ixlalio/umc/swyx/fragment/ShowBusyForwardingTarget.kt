/*
 * Sets a Compose text state to the busy-forwarding target: the voice label when the number is
 * voicemail, otherwise whatever resolveContactName reports back.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.runtime.MutableState
import com.galvevik.vera.swyx.entity.model.CallForwardingSettings
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel

internal fun showBusyForwardingTarget(
    forwardingConfiguration: CallForwardingSettings,
    contactListViewModel: SwyxContactListViewModel,
    voice: String,
    displayText: MutableState<String>
) {
    if (forwardingConfiguration.busy?.number != "voicemail") {
        // A missing busy rule or number passes an empty string to the resolver.
        contactListViewModel.resolveContactName(forwardingConfiguration.busy?.number
            ?: "") { phone ->
            displayText.value = phone
        }
    } else
        displayText.value = voice
}
