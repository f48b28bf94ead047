/*
 * Deletes one voicemail through the portal repository with a blocking call, then logs and runs the
 * optional callback on the main dispatcher, only when the response is successful.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.utils.common.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Background delete-voicemail operation. */
class DeleteVoicemailTask(
    private val id: Int?,
    private val model: RecentViewModel,
    private val onSuccess: (() -> Unit)?
) {

    suspend fun run() {
        try {
            // A null id skips the request, so the callback never runs.
            val response = id?.let { model.portalRepo.deleteVoicemailMessage(it.toString()).execute() }
            if (response != null && response.isSuccessful) {
                withContext(Dispatchers.Main) {
                    Logger.d("delete voicemail response: $response")
                    onSuccess?.invoke()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // Errors are logged, never rethrown.
            Logger.e("delete voicemail  error: ${e.message}")
        }
    }
}
