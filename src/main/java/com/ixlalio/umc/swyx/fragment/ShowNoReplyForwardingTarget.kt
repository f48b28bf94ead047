/*
 * Sets a Compose text state to the no-reply forwarding target: the voice label when the number is
 * voicemail, otherwise whatever resolveContactName passes to its callback.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.runtime.MutableState
import com.galvevik.vera.swyx.entity.model.CallForwardingSettings
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel

internal fun showNoReplyForwardingTarget(
    forwardingConfiguration: CallForwardingSettings,
    contactListViewModel: SwyxContactListViewModel,
    voice: String,
    displayText: MutableState<String>
) {
    // A missing noReply rule also takes this branch, so an empty string gets resolved.
    if (forwardingConfiguration.noReply?.number != "voicemail") {
        contactListViewModel.resolveContactName(forwardingConfiguration.noReply?.number
            ?: "") { phone ->
            displayText.value = phone
        }
    } else
        displayText.value = voice
}
