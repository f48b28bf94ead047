/*
 * Turns raw voicemail responses into UI items by starting one IO-dispatched async job per
 * voicemail in the caller's scope, then awaiting all, so results keep the input order.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.voicemail.model.VoicemailResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Enrich responses (transcription check + roster lookups) in parallel. */
class VoicemailEnrichment(
    private val response: ArrayList<VoicemailResponse>,
    private val model: RecentViewModel
) {

    suspend fun enrich(scope: CoroutineScope): List<VoicemailUiColigo> {
        val deferredList = ArrayList<Deferred<VoicemailUiColigo>>()

        for (voicemail in response) {
            val deferred = scope.async(Dispatchers.IO) {
                val transcription = voicemail.id?.let { model.getTranscriptionText(it) }
                // Mutates the response object itself; a null id or blank transcription gives 0.
                voicemail.hasTranscript = if (transcription.isNullOrBlank()) 0 else 1
                val roster = model.getRosterByExtension(voicemail.caller.toString())
                VoicemailUiColigo(voicemail, roster)
            }
            deferredList.add(deferred)
        }
        // Fails if any job fails; an empty input returns an empty list.
        return deferredList.awaitAll()
    }
}
