/*
 * Plays a voicemail by id: if a local file already exists, its file URI string goes straight to
 * the model's loadAudioFromUrl. Otherwise the repository download is enqueued with a
 * VoicemailDownloadCallback that carries the model, context and id.
 */
package com.ixlalio.umc.media_player

import android.content.Context
import android.net.Uri
import com.galvevik.vera.grid.portal.PortalRepository
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.ixlalio.umc.utils.common.Logger

internal class VoicemailDownloadTask(
    private val context: Context,
    private val id: String,
    private val model: MediaPlayerViewModel,
    private val repo: PortalRepository,
) {
    fun download() {
        try {
            if (FileUtils.fileExists(context,
                    id)) {
                val uri = Uri.fromFile(FileUtils.getFileById(context, id))
                model.loadAudioFromUrl(uri.toString())
            } else {
                repo.downloadVoicemail(id).enqueue(VoicemailDownloadCallback(model, context, id))
            }
        } catch (e: Throwable) {
            // Any Throwable is caught and only logged, so a failed lookup or enqueue leaves the
            // player unloaded.
            e.printStackTrace()
            Logger.e("voicemail download error: $e")
        }
    }

}
