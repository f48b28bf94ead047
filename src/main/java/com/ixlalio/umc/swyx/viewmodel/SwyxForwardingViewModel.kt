/*
 * Keeps the call forwarding settings fetched over the shared REST connector as Compose state,
 * along with a flag for showing forwarding on the bottom bar. Fetching and setting both return
 * quietly when there is no access token or connector, and setting ends by fetching again.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.app.Application
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.swyx.entity.model.CallForwardingSettings
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umca.App
import kotlinx.coroutines.launch

class SwyxForwardingViewModel(app: Application) : AndroidViewModel(app) {
    val tag: String = SwyxForwardingViewModel::class.java.simpleName

    val forwardingConfiguration = mutableStateOf<CallForwardingSettings?>(null, structuralEqualityPolicy())
    /**
     * Computed while forwardingConfiguration is still null, so this always starts as false.
     */
    val showForwardingOnBottomBar = mutableStateOf(shouldShowForwardingOnBottomBar())

    suspend fun getForwardingConfiguration() {
        Log.i(tag, "getForwardingConfiguration() called")

        val sessionManager = SessionManager(App.appContext)
        var token = sessionManager.getAccessToken() ?: return

        val restConnector = SwyxLoginManager.restConnector ?: return

        val response = restConnector.getForwardingConfiguration(token)

        response?.body()?.let { result ->
            forwardingConfiguration.value = null
            forwardingConfiguration.value = result
            // Runs after the new settings are stored, because the check reads
            // forwardingConfiguration.
            showForwardingOnBottomBar.value = shouldShowForwardingOnBottomBar()
        }
    }

    // True when an unconditional rule exists and its state is not 0 (a missing state counts as active)
    private fun shouldShowForwardingOnBottomBar(): Boolean {
        forwardingConfiguration.value?.also { it.unconditional?.also { return it.state != 0 } }
        return false
    }

    fun setForwarding(settings: CallForwardingSettings) {
        viewModelScope.launch {
            val sessionManager = SessionManager(App.appContext)
            var token = sessionManager.getAccessToken() ?: return@launch
            val restConnector = SwyxLoginManager.restConnector ?: return@launch

            val response = restConnector.setForwardingConfiguration(
                token,
                settings
            )

            // Re-fetches whatever the set call returned, so the state shows the server's settings
            // rather than those sent.
            getForwardingConfiguration()
        }
    }
}
