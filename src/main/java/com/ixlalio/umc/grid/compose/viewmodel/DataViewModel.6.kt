package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.galvevik.vera.grid.portal.PortalRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class DataViewModel(application: Application) : AndroidViewModel(application) {
    private val portalRepository = PortalRepository()
    private val voicemailLoadLock = Any()
    private var activeVoicemailLoad: Job? = null

    private var voicemailReloadPending = false

    private var pendingRefreshToken = false

    /** Releases the active slot when a load finishes and runs a queued reload if one was requested. */
    private fun onVoicemailLoadFinished(loadJob: Job?, throwable: Throwable?) {
        val (reloadNeeded, refreshToken) = synchronized(voicemailLoadLock) {
            // A finishing load that no longer holds the active slot leaves the slot and any queued
            // reload untouched.
            if (activeVoicemailLoad !== loadJob) {
                return@synchronized false to false
            }
            activeVoicemailLoad = null
            // A queued reload runs only after a load without an exception; otherwise it is
            // dropped, along with its token-refresh request.
            val reloadNeeded = throwable == null && voicemailReloadPending
            val refreshToken = pendingRefreshToken
            voicemailReloadPending = false
            pendingRefreshToken = false
            reloadNeeded to refreshToken
        }
        // The reload starts after the lock is released.
        if (reloadNeeded) {
            getPortalVoicemails(refreshToken)
        }
    }

    private suspend fun performPortalVoicemailLoad(refreshTokenFirst: Boolean) {
        try {
            val listResult = requestPortalVoicemailList(refreshTokenFirst)
            if (listResult is PortalVoicemailListResult.Failure) {
                if (listResult.error != null) {
                    Log.e(TAG, "getPortalVoicemails failed: ${listResult.reason}", listResult.error)
                } else {
                    Log.e(TAG, "getPortalVoicemails failed: ${listResult.reason}")
                }
                return
            }
            val voicemails = (listResult as PortalVoicemailListResult.Success).voicemails
            applyTranscriptValidationCache(voicemails)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "getPortalVoicemails failed", e)
        }
    }

    /** Fetches the voicemail list, refreshing the portal token first when asked, retrying per VoicemailLoadRetryPolicy. */
    private suspend fun requestPortalVoicemailList(refreshTokenFirst: Boolean): PortalVoicemailListResult {
        var attempt = 1
        var refreshToken = refreshTokenFirst

        // At most two passes, attempts 1 and 2; "retry_exhausted" follows when the policy still
        // allows a retry after attempt 2.
        while (attempt < 3) {
            var stage = if (refreshToken) "token_refresh" else "list"
            try {
                if (refreshToken) {
                    val refreshResponse = withContext(Dispatchers.IO) { portalRepository.refreshToken() }
                    if (!refreshResponse.isSuccessful) {
                        return PortalVoicemailListResult.Failure("token_refresh_http_${refreshResponse.code()}")
                    }
                    if (refreshResponse.body() == null) {
                        return PortalVoicemailListResult.Failure("token_refresh_empty_body")
                    }
                }

                // Set before the list call so failures from here on are reported under the list
                // stage.
                stage = "list"
                val response = withContext(Dispatchers.IO) { portalRepository.getVoicemailMessages() }
                if (!response.isSuccessful) {
                    val reason = "list_http_${response.code()}"
                    if (VoicemailLoadRetryPolicy.shouldRetryHttp(attempt, response.code())) {
                        // An HTTP retry always refreshes the token before listing again.
                        refreshToken = true
                        attempt++
                        continue
                    }
                    return PortalVoicemailListResult.Failure(reason)
                }
                val body = response.body() ?: return PortalVoicemailListResult.Failure("list_empty_body")
                return PortalVoicemailListResult.Success(body.result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // An I/O failure caused by cancellation surfaces as cancellation, not as a failure
                // result.
                coroutineContext.ensureActive()
                val reason = "${stage}_network"
                if (!VoicemailLoadRetryPolicy.shouldRetryNetwork(attempt, e)) {
                    return PortalVoicemailListResult.Failure(reason, e)
                }
                // A network failure during the token refresh repeats the refresh; one during
                // listing retries only the list.
                refreshToken = stage == "token_refresh"
                attempt++
            } catch (e: Throwable) {
                coroutineContext.ensureActive()
                return PortalVoicemailListResult.Failure("${stage}_${e::class.java.simpleName}", e)
            }
        }
        return PortalVoicemailListResult.Failure("retry_exhausted")
    }

    companion object {
        private val TAG: String = DataViewModel::class.java.simpleName
    }
}
