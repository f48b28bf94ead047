/*
 * Extension functions hold work for the recents fragment: set-up on create, a refresh on resume,
 * search results, profile actions, and the lookup and download of voicemail and recording audio.
 * Downloaded voicemails are named id plus ".mp3" and recordings id plus ".wav". The lookups return
 * a file URI when the local file exists. The download callbacks write the body to that file on IO
 * and then pass its URI to the media view model on the main thread.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Context
import android.net.Uri
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.ixlalio.umc.grid.compose.viewmodel.CallLogUiColigo
import com.ixlalio.umc.utils.common.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Work of ColigoRecentFragment that runs off its lifecycle callbacks: audio set-up, the recents
 * refresh on resume, the search results, and the voicemail and recording downloads.
 */
internal fun ColigoRecentFragment.runOnCreateWork() {
    initializeAudio()
}

internal fun resumeRecentsOnMain(fragment: ColigoRecentFragment) {
    // The section switches to recents first, and only then are portal voicemails requested through
    // the data view model.
    fragment.updateSectionToRecents()
    fragment.dataViewModel.getPortalVoicemails()
}

internal suspend fun ColigoRecentFragment.refreshItemsSearch() {
    insertSearchResults()
}

internal fun ColigoRecentFragment.showSearchItems(items: List<CallLogUiColigo>) {
    // Only each result's entity is passed on. An empty result list passes through as empty.
    dataViewModel.onCallLogsReceived(items.map { it.entity })
}

internal fun ColigoRecentFragment.applyReceivedProfile(profile: Profile?) {
    // A null profile is ignored, so the profile actions shown stay as they were.
    profile?.let { showProfileActions(it) }
}

/** The local copy of a voicemail (mp3) or recording (wav) as a file URI, or null if none. */
internal fun findExistingVoicemailUri(id: String, context: Context): String? =
    if (FileUtils.fileExists(context, id)) Uri.fromFile(FileUtils.getFileById(context, id)).toString() else null

/**
 * Same lookup as for voicemails but with the wav extension.
 */
internal fun findExistingRecordingUri(id: String, context: Context): String? =
    if (FileUtils.fileExists(context, id, "wav")) Uri.fromFile(FileUtils.getFileById(context, id, "wav")).toString() else null

/**
 * The id becomes the file name, e.g. "42" is stored as "42.mp3".
 */
internal fun ColigoRecentFragment.downloadVoicemailCallback(context: Context, id: String): Callback<ResponseBody> =
    audioDownloadCallback(context, "$id.mp3")

internal fun ColigoRecentFragment.downloadCallRecordingCallback(context: Context, id: String): Callback<ResponseBody> =
    audioDownloadCallback(context, "$id.wav")

/** Stores the downloaded audio under fileName and hands it to the player. */
private fun ColigoRecentFragment.audioDownloadCallback(context: Context, fileName: String): Callback<ResponseBody> =
    object : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val body = response.body()
            // An error status or a missing body is logged with its status code, and nothing is
            // stored or played.
            if (!response.isSuccessful || body == null) {
                Logger.e("audio download failed for $fileName: ${response.code()}")
                return
            }
            // Retrofit on Android delivers onResponse on the main thread, so the write moves to
            // IO. The scope is created here and is not bound to the fragment.
            CoroutineScope(Dispatchers.IO).launch {
                // The whole body is read into memory, and use closes the stream afterwards.
                val file = body.byteStream().use { FileUtils.createFile(context, fileName, it.readBytes()) }
                if (file != null) {
                    // Playback is started on Main with the new file's URI.
                    withContext(Dispatchers.Main) { mediaViewModel.loadAudioFromUrl(Uri.fromFile(file).toString()) }
                } else {
                    Logger.e("audio file creation failed for $fileName")
                }
            }
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // Network failures are only logged. No file is written.
            Logger.e("audio download error for $fileName: ${t.message}")
        }
    }
