/*
 * Sets a Compose text state to the always-forwarding target: the voice label for voicemail, else
 * the text resolveContactName returns.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.runtime.MutableState
import com.galvevik.vera.swyx.entity.model.CallForwardingRule
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel

internal fun showAlwaysForwardingTarget(
    always: CallForwardingRule?,
    contactListViewModel: SwyxContactListViewModel,
    voice: String,
    displayText: MutableState<String>
) {
    // A null rule or number also lands here, and an empty string is resolved.
    if (always?.number != "voicemail") {
        contactListViewModel.resolveContactName(always?.number ?: "") { phone ->
            displayText.value = phone
        }
    } else
        displayText.value = voice
}
