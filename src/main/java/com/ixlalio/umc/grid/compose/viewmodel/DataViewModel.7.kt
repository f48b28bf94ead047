package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.galvevik.vera.grid.portal.PortalRepository
import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.ixlalio.umc.grid.compose.data.repository.TranscriptValidationEntry
import com.ixlalio.umc.grid.compose.data.repository.TranscriptValidationPolicy
import com.ixlalio.umc.grid.compose.data.repository.VoicemailTranscriptValidationCache
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class DataViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val TAG = DataViewModel::class.java.simpleName
    }

    val portalRepository = PortalRepository()
    private lateinit var voicemailsFlow: MutableStateFlow<List<PortalVoicemailMessage>>
    private lateinit var transcriptValidationCache: VoicemailTranscriptValidationCache

    // Applies cached transcript flags, validates voicemails that still need a check,
    // then publishes the results and stores them back in the cache.
    private suspend fun applyTranscriptValidationCache(voicemails: List<PortalVoicemailMessage>) {
        val accountKey = transcriptCacheAccountKey()
        val cachedEntries = accountKey?.let { readTranscriptValidationCache(it) } ?: emptyMap()
        // Ids that are null, zero or negative are never cached or validated.
        val activeIds = voicemails.mapNotNull { it.id?.takeIf { id -> id > 0 } }.toSet()
        val retainedEntries =
            TranscriptValidationPolicy.retainActiveEntries(cachedEntries, activeIds).toMutableMap()
        val validationTime = System.currentTimeMillis()
        val localUpdated = voicemails.map { voicemail ->
            val entry = voicemail.id?.let { retainedEntries[it] }
            // Voicemails with no cached entry show no transcript until validated, whatever flag
            // the server sent.
            voicemail.copy(hasTranscript = entry?.hasTranscript?.toTranscriptFlag() ?: 0)
        }
        // Publishes cached flags first, before any network checks.
        onVoicemailsReceived(localUpdated)
        // Filters the incoming list, not localUpdated, so the policy sees the server's own
        // hasTranscript flag.
        val idsNeedingValidation = voicemails.filter { voicemail ->
            val id = voicemail.id?.takeIf { it > 0 } ?: return@filter false
            TranscriptValidationPolicy.needsValidation(
                transcriptLastRequestedAt = voicemail.date,
                hasTranscript = voicemail.hasTranscript == 1,
                entry = retainedEntries[id],
                nowMillis = validationTime,
            )
        }

        // Checks run in parallel and errors become Failure, so one failed check does not cancel
        // the rest.
        val validationResults = coroutineScope {
            idsNeedingValidation.map { voicemail ->
                async {
                    TranscriptValidationRequestResult(
                        voicemail = voicemail,
                        result = validateTranscriptAvailability(requireNotNull(voicemail.id)),
                    )
                }
            }.awaitAll()
        }
        val resolvedTranscriptFlags = buildMap {
            validationResults.forEach { request ->
                val id = request.voicemail.id ?: return@forEach
                val availability = when (request.result) {
                    TranscriptValidationResult.Available -> true
                    TranscriptValidationResult.Missing -> false
                    // A failed check publishes nothing and adds no entry, so any earlier cached
                    // entry for this id stays.
                    TranscriptValidationResult.Failure -> return@forEach
                }
                put(id, availability)
                retainedEntries[id] = TranscriptValidationEntry(
                    voicemailId = id,
                    hasTranscript = availability,
                    checkedAtMillis = System.currentTimeMillis(),
                    wasOptimisticallyTrusted = request.voicemail.hasTranscript == 1,
                )
            }
        }

        if (resolvedTranscriptFlags.isNotEmpty()) {
            // Changes only voicemails with a resolved flag; any others added to the flow meanwhile
            // keep their state.
            voicemailsFlow.update { current ->
                current.map { voicemail ->
                    val availability = voicemail.id?.let { resolvedTranscriptFlags[it] }
                        ?: return@map voicemail
                    voicemail.copy(hasTranscript = availability.toTranscriptFlag())
                }
            }
        }

        if (accountKey == null) return
        // The flow may have changed during validation, so only ids present both now and in this
        // batch are stored.
        val currentIds = voicemailsFlow.value.mapNotNull { it.id?.takeIf { id -> id > 0 } }.toSet()
        replaceTranscriptValidationCache(
            accountKey = accountKey,
            entries = retainedEntries.values.filter {
                it.voicemailId in activeIds && it.voicemailId in currentIds
            },
        )
    }

    private suspend fun validateTranscriptAvailability(
        voicemailId: Int,
    ): TranscriptValidationResult = withContext(Dispatchers.IO) {
        try {
            val response = portalRepository.getVoicemailTranscript(voicemailId.toString())
            if (!response.isSuccessful) {
                return@withContext TranscriptValidationResult.Failure
            }
            val payload = response.body()
                ?: return@withContext TranscriptValidationResult.Failure
            // A blank or absent transcript text counts as Missing, which is cached, unlike
            // Failure.
            if (payload.result?.text?.isNotBlank() == true) {
                TranscriptValidationResult.Available
            } else {
                TranscriptValidationResult.Missing
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Rethrows if the coroutine was cancelled while the call failed in another way,
            // instead of reporting Failure.
            currentCoroutineContext().ensureActive()
            TranscriptValidationResult.Failure
        }
    }

    /**
     * Returns null when there is no session, username or base URL, which turns off both cache read
     * and write.
     */
    private suspend fun transcriptCacheAccountKey(): String? = withContext(Dispatchers.IO) {
        val session = getPortalSession() ?: return@withContext null
        val username = session.username?.takeIf(String::isNotBlank) ?: return@withContext null
        val baseUrl = session.baseUrl?.trim()
            ?.removeSuffix("/")
            ?.takeIf(String::isNotBlank)
            ?: return@withContext null
        "$baseUrl:$username:${session.tokenId}"
    }

    private suspend fun readTranscriptValidationCache(
        accountKey: String,
    ): Map<Int, TranscriptValidationEntry> = try {
        transcriptValidationCache.read(accountKey)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.e(TAG, "Failed to read transcript validation cache", e)
        emptyMap()
    }

    private suspend fun replaceTranscriptValidationCache(
        accountKey: String,
        entries: Collection<TranscriptValidationEntry>,
    ) {
        try {
            transcriptValidationCache.replace(accountKey, entries)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to write transcript validation cache", e)
        }
    }

}
