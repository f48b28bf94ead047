package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.grid.portal.PortalRepository
import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.ixlalio.umc.grid.compose.data.repository.VoicemailTranscriptValidationCache
import com.ixlalio.umc.grid.compose.viewmodel.recent.LocalContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.NonUserExtensionData
import com.ixlalio.umc.grid.compose.viewmodel.recent.PhonebookContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.ShomiPermissions
import com.ixlalio.umc.utils.ui.CountryCodeRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DataViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val TAG = DataViewModel::class.java.simpleName
    }

    private lateinit var nonUserExtensionsFlow: MutableStateFlow<List<NonUserExtensionData>>
    lateinit var shomiPermissionsFlow: MutableStateFlow<ShomiPermissions>
        private set
    private lateinit var transcriptValidationCache: VoicemailTranscriptValidationCache

    val portalRepository = PortalRepository()

    private suspend fun removeTranscriptValidationFromCache(voicemailId: Int) {
        // Without an account key nothing is removed and nothing is logged.
        val accountKey = transcriptCacheAccountKey() ?: return
        // runCatching also catches cancellation, so it is rethrown below; otherwise a cancelled
        // caller would carry on as if removal had only failed.
        runCatching {
            transcriptValidationCache.remove(accountKey = accountKey, voicemailId = voicemailId)
        }.onFailure { e ->
            if (e is CancellationException) throw e
            Log.e(TAG, "Failed to remove transcript validation cache entry", e)
        }
    }

    suspend fun getTranscriptionText(voicemailID: Int): String? {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                val response = portalRepository.getVoicemailTranscript(voicemailID.toString())
                // A non-success response, a missing body or a missing result all give null, the
                // same as a thrown error.
                if (response.isSuccessful) {
                    val res = response.body()
                    res?.result?.text
                } else null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure raised while the coroutine was being cancelled surfaces as
                // cancellation here instead of being logged and turned into a null transcript.
                ensureActive()
                Log.e(TAG, "Exception", e)
                null
            }
        }
    }

    fun setShomiPermissions(enabled: Boolean, canStartRecording: Boolean, canListenRecordings: Boolean, canShowTranscription: Boolean) {
        viewModelScope.launch(Dispatchers.Main.immediate) {
            // The arguments go to copy by position, so their order must match the ShomiPermissions
            // constructor. Main.immediate keeps this read-modify-write on the main thread, running
            // it at once when already there.
            shomiPermissionsFlow.value = shomiPermissionsFlow.value.copy(enabled, canStartRecording, canListenRecordings, canShowTranscription)
        }
    }

    /**
     * Null when no extension is marked isShomi; with several, the first in list order wins.
     */
    fun getShomiContact(): NonUserExtensionData? =
        nonUserExtensionsFlow.value.firstOrNull { it.isShomi }

    fun resolveCountry(number: String, dialingPrefix: String?): String =
        CountryCodeRepository.findCountryByPhoneNumber(
            number = number,
            countries = CountryCodeRepository.getCountryCodes(getAppContext()),
            context = getAppContext(),
            simFallback = dialingPrefix
        )

    private fun Boolean.toTranscriptFlag(): Int = if (this) 1 else 0

    private data class MergeLookups(
        val voicemailById: Map<String, PortalVoicemailMessage>,
        val extensionByNumber: Map<String, NonUserExtensionData>,
        val phonebookByNormalizedNumber: Map<String, PhonebookContactData>,
        val localByNormalizedNumber: Map<String, LocalContactData>
    )

    private sealed class PortalVoicemailListResult {
        data class Success(val voicemails: List<PortalVoicemailMessage>) : PortalVoicemailListResult()
        data class Failure(val reason: String, val error: Throwable? = null) : PortalVoicemailListResult()
    }

    private data class TranscriptValidationRequestResult(
        val voicemail: PortalVoicemailMessage,
        val result: TranscriptValidationResult
    )
}
