package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.grid.callhistory.CallLog
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallDirection
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallLogData
import com.ixlalio.umc.grid.compose.viewmodel.recent.LocalContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentFilter
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.utils.common.time.IMUtils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DataViewModel(
    application: Application
) : AndroidViewModel(application) {
    companion object {
        private val TAG: String = "UMCGridSDK-" + DataViewModel::class.java.getSimpleName()
    }

    // Currently running portal voicemail load; a request made while it runs is kept as a pending reload.
    private var activeVoicemailLoad: Job? = null
    private var pendingRefreshToken = false
    private var voicemailReloadPending = false
    /**
     * Guards activeVoicemailLoad, voicemailReloadPending and pendingRefreshToken, which are read
     * in the completion handler as well as in getPortalVoicemails.
     */
    private val voicemailLoadLock = Any()

    // Call logs
    private val callLogsFlow = MutableStateFlow<List<CallLogData>>(emptyList())

    // Portal voicemail messages
    private val voicemailsFlow = MutableStateFlow<List<PortalVoicemailMessage>>(emptyList())

    // Which item is currently expanded in the UI (null = collapsed)
    private val expandedKey = MutableStateFlow<String?>(null)

    // Merged list of recent items
    private val mergedListFlow = MutableStateFlow<List<RecentListItem>>(emptyList())

    /**
     * Converts SDK objects to UI data classes.
     */
    private fun LocalContact.toLocalContactData(): LocalContactData {
        return LocalContactData(
            id = this.id,
            avatar = this.avatar,
            name = this.name,
            company = this.companyName,
            emails = this.emails,
            phones = this.phones,
            isFavorite = LocalContactsProvider.get().isFavorite(this.id)
        )
    }

    private fun CallLog.toCallLogData(): CallLogData {
        return CallLogData(
            uuid = this.uuid,
            startTime = this.getFieldValue(CallLog.START_TIME),
            sessionId = this.getFieldValue(CallLog.SESSION_ID),
            remoteIdentity = this.getFieldValue(CallLog.REMOTE_IDENTITY),
            endTime = this.getFieldValue(CallLog.END_TIME),
            duration = this.getFieldValue(CallLog.DURATION),
            direction = this.getFieldValue(CallLog.DIRECTION),
            caller = this.getFieldValue(CallLog.CALLER),
            callee = this.getFieldValue(CallLog.CALLEE),
            anonymous = this.getFieldValue(CallLog.ANONYMOUS),
            name = this.getFieldValue(CallLog.NAME),
            prefix = this.getFieldValue(CallLog.PREFIX),
            topic = this.getFieldValue(CallLog.TOPIC),
            transcription = this.getFieldValue(CallLog.TRANSCRIPTION),
            voicemailId = this.getFieldValue(CallLog.VOICEMAIL_ID),
            voicemailDurationCallLog = this.getFieldValue(CallLog.VOICEMAIL_DURATION),
            recording = this.getFieldValue(CallLog.RECORDING),
            pickedUpExtension = this.getFieldValue(CallLog.PICKED_UP_EXTENSION),
            pickedUpCaller = this.getFieldValue(CallLog.PICKED_UP_CALLER),
            pickedUpBy = this.getFieldValue(CallLog.PICKED_UP_BY),
            otherParty = this.getFieldValue(CallLog.OTHER_PARTY),
            missed = this.getFieldValue(CallLog.MISSED),
            voicemailDurationFromCallRecording = this.getFieldValue(CallLog.CALL_RECORDING),
            cType = this.getFieldValue(CallLog.CTYPE),
            answeredUser = this.getFieldValue(CallLog.ANSWERED_USER),
            disconnectCause = this.getFieldValue(CallLog.CAUSE),
            originalCallLog = this,
        )
    }

    private fun filterByType(item: RecentListItem, filters: Set<RecentFilter>): Boolean {
        // An empty filter set means no filtering. Several filters are OR-ed, so an item passes if
        // it matches any one of them.
        if (filters.isEmpty()) return true
        return when (item) {
            is RecentListItem.DateSeparator -> true
            is RecentListItem.CallLogItem -> {
                val m = item.model
                // Voicemails also count as missed calls.
                val byMissed = filters.contains(RecentFilter.MISSED) &&
                    (m.direction == CallDirection.MISSED || m.direction == CallDirection.VOICEMAIL)
                val byIncoming = filters.contains(RecentFilter.INCOMING) &&
                    m.direction == CallDirection.INCOMING
                val byOutgoing = filters.contains(RecentFilter.OUTGOING) &&
                    m.direction == CallDirection.OUTGOING
                val byVoicemail = filters.contains(RecentFilter.VOICEMAILS) &&
                    m.direction == CallDirection.VOICEMAIL
                // An item counts as an analysis when it has both a transcription and a recording,
                // or when it shows the hourglass.
                val byAnalyses = filters.contains(RecentFilter.ANALYSES) &&
                    ((m.isTranscriptionAvailable && m.isCallRecordingAvailable) || m.showHourglass)
                byMissed || byIncoming || byOutgoing || byVoicemail || byAnalyses
            }
        }
    }

    private fun filterByQuery(item: RecentListItem, query: String): Boolean {
        // The query is trimmed first, so a blank query matches everything. Only the name is
        // searched, ignoring case.
        val q = query.trim()
        if (q.isEmpty()) return true
        return when (item) {
            is RecentListItem.DateSeparator -> true
            is RecentListItem.CallLogItem -> {
                val m = item.model
                contains(q, m.name)
            }
        }
    }

    private fun contains(q: String, value: String): Boolean =
        value.contains(q, ignoreCase = true)

    /**
     * Inserts a date separator whenever the formatted date ([IMUtils.parseDate]) changes between
     * consecutive call logs. Items without a start time are left out.
     */
    private fun insertDateSeparators(items: List<RecentListItem>): List<RecentListItem> {
        var lastDateKey: String? = null
        val out: MutableList<RecentListItem> = ArrayList<RecentListItem>()
        for (item in items) {
            val ts: Long?
            when (item) {
                is RecentListItem.CallLogItem -> {
                    ts = item.model.startTimeMillis
                }

                is RecentListItem.DateSeparator -> {
                    ts = null
                }
            }
            // Existing separators and call logs without a start time are dropped, so running this
            // again on its own output adds no duplicate separators.
            if (ts == null) continue

            val dateKey = try {
                IMUtils.parseDate(ts, getAppContext())
            } catch (e: Throwable) {
                Log.e(TAG, "insertDateSeparators parseDate failed for ts=$ts", e)
                null
            } ?: ""

            // The first dated item always gets a separator. Items whose date fails to parse share
            // the "" key, so consecutive failures fall under one separator.
            if (lastDateKey == null || dateKey != lastDateKey) {
                out.add(RecentListItem.DateSeparator(dateKey))
                lastDateKey = dateKey
            }
            out.add(item)
        }
        return out
    }

    /**
     * Removes a call summary associated with the specified [uuid].
     *
     * @param uuid The unique identifier of the call summary to be removed.
     */
    fun removeCallSummary(uuid: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val updatedLogs = callLogsFlow.value.map { logData ->
                if (logData.uuid == uuid) {
                    // Clear the transcription and recording of the matching entry
                    logData.copy(transcription = null, recording = null)
                } else {
                    logData
                }
            }
            // The new list is built on IO, but the replacement is made on Main.
            withContext(Dispatchers.Main){
                replaceCallLogs(updatedLogs)
            }
        }

    }

    /**
     * Removes the voicemail with the given ID from the local list.
     */
    fun removeVoicemail(voicemailID: String) {
        // The key is looked up before the voicemail is dropped. When nothing matches, removedKey
        // is null and the expanded item stays unchanged.
        val itemToRemove = mergedListFlow.value
            .filterIsInstance<RecentListItem.CallLogItem>()
            .find { it.model.voicemailId == voicemailID }
        val removedKey = itemToRemove?.stableKey
        voicemailsFlow.update { current ->
            current.filter { it.id != voicemailID.toInt() }
        }

        // Collapse the item if it was the expanded one
        expandedKey.update { if (it == removedKey) null else it }
    }

    /**
     * Deletes the voicemail with the given [voicemailID] by calling the server API first.
     * If the API call succeeds, the voicemail is also removed from the local list.
     * If the API call fails, the voicemail remains in the local list.
     */
    fun deleteVoicemail(voicemailID: String) {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    requestDeleteVoicemail(voicemailID)
                }
                // On a failed response the voicemail stays in the local list.
                if (!response.isSuccessful) {
                    Log.e(TAG, "deleteVoicemail failed for id=$voicemailID, code=${response.code()}")
                    return@launch
                }

                removeVoicemail(voicemailID)
                // A non-numeric id skips the cache removal, although the local list was already
                // updated.
                removeTranscriptValidationFromCache(voicemailID.toIntOrNull() ?: return@launch)
            } catch (e: Throwable) {
                Log.e(TAG, "deleteVoicemail failed for id=$voicemailID", e)
            }
        }
    }

    /**
     * Collapses the currently expanded item (if any).
     */
    fun closeExpandedItem() {
        expandedKey.value = null
    }

    /**
     * Loads the portal voicemails. While a load is running, the request is remembered and
     * carried out once the running load has completed.
     */
    fun getPortalVoicemails(refreshTokenFirst: Boolean = false) {
        lateinit var loadJob: Job
        synchronized(voicemailLoadLock) {
            val currentLoad = activeVoicemailLoad
            if (currentLoad != null && !currentLoad.isCompleted) {
                voicemailReloadPending = true
                // Requests made during a load collapse into a single reload, and that reload
                // refreshes the token if any of them asked for it.
                pendingRefreshToken = pendingRefreshToken || refreshTokenFirst
                return
            }
            voicemailReloadPending = false
            pendingRefreshToken = false
            // LAZY keeps the load body from running inside the synchronized block and makes sure
            // activeVoicemailLoad is assigned before the job can finish.
            loadJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
                performPortalVoicemailLoad(refreshTokenFirst)
            }
            this.activeVoicemailLoad = loadJob
        }
        loadJob.invokeOnCompletion {
            val reload: Boolean
            val refreshToken: Boolean
            synchronized(voicemailLoadLock) {
                // Another call may have started a newer load before this handler ran, so only the
                // job's own reference is cleared.
                if (activeVoicemailLoad === loadJob) {
                    activeVoicemailLoad = null
                }
                reload = voicemailReloadPending
                refreshToken = pendingRefreshToken
                voicemailReloadPending = false
                pendingRefreshToken = false
            }
            // Runs a reload that was requested while this load was active
            if (reload) {
                // Runs outside the lock, and the flags are already reset, so requests made during
                // one load lead to one follow-up load.
                getPortalVoicemails(refreshToken)
            }
        }
        // Started only after invokeOnCompletion is registered, so a fast completion still triggers
        // the pending-reload check.
        loadJob.start()
    }

}
