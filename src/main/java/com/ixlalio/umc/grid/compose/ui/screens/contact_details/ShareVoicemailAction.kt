/*
 * Shares the voicemail's local audio file through the app's authority, and asks the caller to
 * download the file first when it is missing.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import android.content.Context

import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.ixlalio.umca.App

internal class ShareVoicemailAction(private val context: Context,
            private val voicemail: PortalVoicemailMessage,
            private val onDownloadAudio: (String) -> Unit): () -> Unit {
    override fun invoke() {
        val voicemailFile = FileUtils.getFileById(context, voicemail.id.toString())

        if (voicemailFile.exists()) {
            FileUtils.shareFile(voicemailFile, context, App.appAuthority)
        } else {
            voicemail.id?.let { onDownloadAudio(it.toString()) }
            // The file is looked up again after the download callback returns and is shared only
            // if it exists by then; otherwise nothing is shared.
            val voicemailFile = FileUtils.getFileById(context, voicemail.id.toString())
            if (voicemailFile.exists()) {
                FileUtils.shareFile(voicemailFile, context, App.appAuthority)
            }
        }
    }
}
