/*
 * Passes the voicemail's id as a string to the download callback, and does nothing for a voicemail
 * with no id.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage

internal class DownloadVoicemailAction(private val voicemail: PortalVoicemailMessage,
                                      private val onDownloadAudio: (String) -> Unit): () -> Unit {
    override fun invoke() {
        voicemail.id?.let { onDownloadAudio(it.toString()) }
    }
}
