/*
 * Deletes one voice message on the server by its call id and then has the view model re-run
 * filterRecents, all on the main dispatcher. Errors from the request or its await are caught and
 * logged by message only, and they skip the refresh.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.util.Log
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umca.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.awaitResponse

internal class DeleteVoiceMessageRunner(
    private val item: VoiceMessageItem,
    private val viewModel: SwyxRecentsViewModel
) {
    suspend fun invoke() {
        withContext(Dispatchers.Main) {
            try {

                val accessToken = SessionManager(App.appContext).getAccessToken() ?: return@withContext

                // Unlike the missing-call-id case in the recents runner, a missing connector
                // returns before the refresh, so the list stays as it is.
                if (SwyxLoginManager.restConnector == null) return@withContext

                val callId = item.item.callId

                SwyxLoginManager.restConnector!!.deleteVoiceMessage(accessToken, callId)?.awaitResponse()

                Log.d(viewModel.tag, "item deleted $item ")
                viewModel.filterRecents()
            } catch (e: Exception) {
                e.message?.let { Log.d(viewModel.tag, it) }
            }
        }
    }
}
