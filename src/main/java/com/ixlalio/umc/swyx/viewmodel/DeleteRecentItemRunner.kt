/*
 * Deletes one call-history entry through the shared REST connector and then has the view model
 * re-run filterRecents. Everything runs on the main dispatcher inside one try block, so an
 * exception skips the refresh and is only logged by its message.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.util.Log
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.swyx.model.CallHistoryItem
import com.ixlalio.umca.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.awaitResponse

internal class DeleteRecentItemRunner(
    private val recent: CallHistoryItem,
    private val viewModel: SwyxRecentsViewModel
) {
    suspend fun invoke() {
        withContext(Dispatchers.Main) {
            try {

                // Without a token, invoke returns before any request and before the refresh.
                val accessToken = SessionManager(App.appContext).getAccessToken() ?: return@withContext

                val restConnector = SwyxLoginManager.restConnector

                // Without a call id nothing is sent, but the list is still refreshed
                recent.item.mCallId?.let { callId ->
                    Log.i(viewModel.tag, "deleteRecentCall::$callId")

                    // A null connector or a null call skips the request, but the refresh below
                    // still runs.
                    restConnector?.deleteRecentCall(accessToken, callId)?.awaitResponse()
                }

                Log.d(viewModel.tag, "item deleted $recent ")
                viewModel.filterRecents()
            } catch (e: Exception) {
                e.message?.let { Log.d(viewModel.tag, it) }
            }
        }
    }
}
