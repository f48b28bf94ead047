/*
 * Shares a voice message's local wav file, which is named by its call id, through the file helper
 * using the app's authority. If the file is not yet on disk, it requests a download first.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import android.content.Context
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.ixlalio.umc.swyx.model.SwyxRecentItem
import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umca.App

internal class SwyxVoicemailShareAction(
    private val context: Context,
    private val recentItem: SwyxRecentItem,
    private val onDownloadAudio: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The cast throws for items that are not voice messages.
        var file = FileUtils.getFileById(
            context,
            (recentItem as VoiceMessageItem).item.callId.toString(),
            "wav"
        )
        if (file.exists()){
            FileUtils.shareFile(
                file,
                context,
                App.appAuthority
            )
        } else {
            // After the download callback returns, the lookup runs again. Sharing happens only if
            // the file exists at that moment; otherwise nothing is shared.
            onDownloadAudio(recentItem.item.callId.toLong())

            file = FileUtils.getFileById(
                context,
                recentItem.item.callId.toString(),
                "wav"
            )

            if (file.exists()){
                FileUtils.shareFile(
                    file,
                    context,
                    App.appAuthority
                )
            }

        }
    }
}
