/*
 * Fetches recent calls and then voicemails with the stored access token through the shared REST
 * connector, and merges them into one list. Calls come first, then voicemails, each in the order
 * the server returned them. A missing token, a missing connector or any thrown exception gives an
 * empty list. A failed or null response for one source is only logged, and the other source is
 * still added.
 */
package com.ixlalio.umc.android_auto.swyx

import android.util.Log

import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umca.App

// ---- Data loading ----

internal class LoadedRecentsAction {
    /**
     * The list mixes both response item types, so callers must check each item's type.
     */
    suspend operator fun invoke(): List<Any> {
        val combinedList = mutableListOf<Any>()
        Log.d("SwyxAutoRecentsScreen", "Loading recents...")

        try {
            val sessionManager = SessionManager(App.appContext)
            val accessToken = sessionManager.getAccessToken()
            if (accessToken == null) {
                Log.e("SwyxAutoRecentsScreen", "Access token is null.")
                return emptyList()
            }

            val restConnector = SwyxLoginManager.restConnector
            if (restConnector == null) {
                Log.e("SwyxAutoRecentsScreen", "REST connector is null.")
                return emptyList()
            }

            // Recent calls
            val recentsResponse = restConnector.getRecentCalls(accessToken)
            // Comparing with true treats a null response the same as a non-successful one.
            if (recentsResponse?.isSuccessful == true) {
                val list = recentsResponse.body()
                Log.d("SwyxAutoRecentsScreen", "Successfully fetched ${list?.size ?: 0} recent calls.")
                // A null body adds nothing, and the log above then reports 0.
                list?.let { combinedList.addAll(it) }
            } else {
                Log.e("SwyxAutoRecentsScreen", "Failed to fetch recent calls. Code: ${recentsResponse?.code()}, Message: ${recentsResponse?.message()}")
            }

            // Voicemails
            val voicemailsResponse = restConnector.getAllVoiceMessages(accessToken)
            if (voicemailsResponse?.isSuccessful == true) {
                val list = voicemailsResponse.body()
                Log.d("SwyxAutoRecentsScreen", "Successfully fetched ${list?.size ?: 0} voicemails.")
                list?.let { combinedList.addAll(it) }
            } else {
                Log.e("SwyxAutoRecentsScreen", "Failed to fetch voicemails. Code: ${voicemailsResponse?.code()}, Message: ${voicemailsResponse?.message()}")
            }

            Log.d("SwyxAutoRecentsScreen", "Finished loading data. Total items: ${combinedList.size}")
        } catch (e: Exception) {
            Log.e("SwyxAutoRecentsScreen", "Error loading recents", e)
            // An exception during the voicemail fetch also discards the recent calls already
            // collected.
            return emptyList()
        }

        return combinedList
    }
}
