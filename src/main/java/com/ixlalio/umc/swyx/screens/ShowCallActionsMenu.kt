/*
 * Callback that asks the recents view model to show its call actions menu for the voicemail's id.
 */
package com.ixlalio.umc.swyx.screens

import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umc.swyx.viewmodel.SwyxRecentsViewModel

private class ShowCallActionsMenu(
    private val swyxRecentViewModel: SwyxRecentsViewModel,
    private val recent: VoiceMessageItem
) : () -> Unit {
    override fun invoke() {
        swyxRecentViewModel.showCallActionsMenuForItemId(recent.id)
    }
}
