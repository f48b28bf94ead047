package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Runs transcript-availability checks for a batch of voicemails in parallel.
 *
 * Each [PortalVoicemailMessage]'s `id` is passed to
 * [DataViewModel.validateTranscriptAvailability]. All requests are launched
 * concurrently via `async(Dispatchers.IO)` and awaited together with [awaitAll].
 */
internal class TranscriptValidationBatch(
    private val validationTargets: List<PortalVoicemailMessage>,
    private val viewModel: DataViewModel,
) {
    /**
     * Results follow the order of validationTargets, because awaitAll returns values in deferred
     * order, not completion order.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<DataViewModel.TranscriptValidationRequestResult> = validationTargets
        .map { message ->
            scope.async(Dispatchers.IO) {
                // A null id throws here, and awaitAll then rethrows that exception.
                val messageId = message.id!!
                val outcome = viewModel.validateTranscriptAvailability(messageId)
                DataViewModel.TranscriptValidationRequestResult(message, outcome)
            }
        }.awaitAll()
}
