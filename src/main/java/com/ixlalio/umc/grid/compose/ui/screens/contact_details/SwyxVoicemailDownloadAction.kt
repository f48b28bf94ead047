/*
 * Sends the voice message's call id, as a Long, to the download callback.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import com.ixlalio.umc.swyx.model.SwyxRecentItem
import com.ixlalio.umc.swyx.model.VoiceMessageItem

internal class SwyxVoicemailDownloadAction(
    private val onDownloadAudio: (Long) -> Unit,
    private val recentItem: SwyxRecentItem,
) : () -> Unit {
    override fun invoke() {
        // The cast fails for any item that is not a voice message.
        onDownloadAudio((recentItem as VoiceMessageItem).item.callId.toLong())
    }
}
