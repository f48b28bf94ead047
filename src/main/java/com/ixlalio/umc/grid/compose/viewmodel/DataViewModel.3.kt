package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.galvevik.vera.R
import com.galvevik.vera.grid.helper.TimeConversionHelper
import com.galvevik.vera.grid.settings.SettingsState
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallDirection
import com.ixlalio.umc.grid.compose.viewmodel.recent.ColigoUICallLog
import com.ixlalio.umc.grid.compose.viewmodel.recent.DataBundle
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.utils.common.time.TimeUtils
import kotlinx.coroutines.yield

class DataViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val TAG = DataViewModel::class.java.simpleName
    }

    private var settingsState: SettingsState? = null

    private suspend fun computeMergedList(data: DataBundle): List<RecentListItem> {
        // Yielding first lets a cancelled merge stop before any lookups are built.
        yield()

        val lookups = buildMergeLookups(data)

        val unifiedCalls = mergeLogs(data.calls)

        val callItems = unifiedCalls.withIndex().mapNotNull { (index, callLogData) ->
            yieldForMergeCancellation(index)
            // Each call log is built inside runCatching, so one malformed entry is logged and
            // dropped instead of failing the whole list.
            runCatching {
                val voicemail = callLogData.voicemailId?.let { lookups.voicemailById[it] }
                val callType = adjustCall(voicemail != null, callLogData)
                val callbackNumberBase = resolveCallBackNumber(callLogData, callType)
                val callbackNumber = callbackNumberBase

                // A roster entry matches on remote identity or on an extension containing the
                // callback number. The first match wins.
                val rosterMatchByIdentity = data.roster.firstOrNull { r ->
                    r.identity == callLogData.remoteIdentity || r.extension?.contains(callbackNumber) == true
                }

                val nonUserContact = lookups.extensionByNumber[callbackNumber]

                // Phonebook and local contacts are keyed by normalized number. A null
                // normalization skips both lookups.
                val normalizedCallback = normalizeMergeLookupNumber(callbackNumber)
                val phonebookContact = normalizedCallback?.let { lookups.phonebookByNormalizedNumber[it] }
                val localContact = normalizedCallback?.let { lookups.localByNormalizedNumber[it] }
                val phonebookFullName = phonebookContact?.let {
                    buildString {
                        if (!it.prefix.isNullOrEmpty()) append(it.prefix)
                        if (!it.firstName.isNullOrEmpty()) append(" ${it.firstName}")
                        if (!it.lastName.isNullOrEmpty()) append(" ${it.lastName}")
                    }
                        .trim()
                        .takeIf(String::isNotEmpty)
                }

                val baseName = resolveDisplayName(
                    prefix = callLogData.prefix,
                    callType = callType,
                    pickedUpCaller = callLogData.pickedUpCaller,
                    callee = callLogData.callee,
                    caller = callLogData.caller,
                    rosterName = rosterMatchByIdentity?.name,
                    nonUserName = nonUserContact?.displayName,
                    phonebookName = phonebookFullName,
                    localName = localContact?.name
                )
                // A linked voicemail's flag decides the transcript. Without one, any transcription
                // on the call log counts.
                val hasTranscript = if (voicemail != null) {
                    voicemail.hasTranscript == 1
                } else {
                    callLogData.transcription != null
                }
                // A call is read only when its linked voicemail has isNew == 0. Calls without a
                // voicemail are unread.
                val isRead = voicemail?.let { vm -> vm.isNew == 0 } == true
                val callEndTime = safeParseOffsetDateTimeMillis(callLogData.endTime)
                val diff = System.currentTimeMillis() - callEndTime
                val duration = callLogData.duration?.toIntOrNull() ?: 0
                // The pickup window is the duration times 200 ms. For example, duration "30" gives
                // 6000 ms, so a call that ended 4000 ms ago with a parsable recording id counts as
                // a pickup. A missing or non-numeric duration gives a zero window.
                val durationAndDiff = duration * 200
                val parsedServiceName = callLogData.recording?.let { extractIdFromPath(it) }
                val isPickupCall =
                    parsedServiceName != null && diff < durationAndDiff
                val answeredToName = callLogData.run {
                    // For queue or group calls that are not outgoing, the answered-to name is the
                    // call's own name. Otherwise it is the roster name owning the picked-up
                    // extension. Blank names count as absent.
                    if ((cType == "queue" || cType == "group") && callType != CallDirection.OUTGOING) {
                        name?.takeUnless { it.isBlank() }
                    } else {
                        pickedUpExtension?.let { pickedUpExtension ->
                            data.roster.find { it.extension?.contains(pickedUpExtension) == true }?.name?.takeUnless { it.isBlank() }
                        }
                    }
                }
                // The localized R.string.to text and the name are appended to the display name.
                val showAnsweredBy = answeredToName?.let { name ->
                    " ${appContext.getString(R.string.to)} $name"
                }

                val user = data.roster.firstOrNull { r ->
                    r.extension?.let { extension ->
                        callLogData.answeredUser?.contains(extension) == true ||
                            callLogData.pickedUpBy?.let { extension.contains(it) } == true
                    } == true
                }

                // Roster member the call was forwarded to, matched by extension.
                val forwardedAgent = data.roster.firstOrNull { r ->
                    r.extension?.let { ext -> callLogData.forwardedTo?.let { fwd -> ext.contains(fwd) } } == true
                }

                val noContactFound = rosterMatchByIdentity == null && nonUserContact == null && phonebookContact == null && localContact == null
                // The country is resolved from the callback number only when no contact of any
                // kind matched.
                val country = if (noContactFound) {
                    resolveCountry(callbackNumber, settingsState?.getDialingPrefix(appContext))
                } else null

                ColigoUICallLog(
                    id = callLogData.uuid ?: "",
                    name = showAnsweredBy?.let { baseName + it } ?: baseName,
                    time = TimeUtils.resolveTime(callLogData.startTime ?: ""),
                    timestamp = TimeConversionHelper.parseDateToMillis(callLogData.startTime),
                    cType = callLogData.cType,
                    callee = callLogData.callee,
                    caller = callLogData.caller,
                    country = country,
                    answeredBy = user,
                    rosterContact = rosterMatchByIdentity,
                    forwardedTo = forwardedAgent?.name,
                    topic = callLogData.topic,
                    callerName = callLogData.pickedUpCaller,
                    callBackNumber = callbackNumber,
                    sessionId = callLogData.sessionId ?: "",
                    hasTranscript = hasTranscript,
                    isRecording = callLogData.recording != null,
                    hasDuration = callLogData.duration != "0",
                    voicemailId = voicemail?.id.toString(),
                    recordingId = parsedServiceName,
                    type = callType,
                    isPickupCall = isPickupCall,
                    isRead = isRead,
                    localContact = localContact,
                    phonebookContact = phonebookContact,
                    nonUserContact = nonUserContact,
                    profileName = answeredToName,
                    message = voicemail,
                    data = callLogData.rawCallLog
                )
            }.getOrElse {
                // sessionId and uuid identify which call was dropped.
                Log.e(TAG, "computeMergedList failed for call sessionId=${callLogData.sessionId}, uuid=${callLogData.uuid}", it)
                null // skips the failing item, no crash
            }
        }

        // These are voicemail ids already attached to a call log. Those voicemails are shown on
        // their call item and are not listed again on their own.
        val unifiedCallIds = unifiedCalls.mapNotNullTo(mutableSetOf()) { callData ->
            callData.voicemailId
        }

        // Only voicemails not linked to a call become standalone items. The comparison uses
        // id.toString(), so ids must match in string form.
        val voicemailItems = data.vms.filter { voicemail ->
            voicemail.id?.toString() !in unifiedCallIds
        }.withIndex().map { (index, voicemail) ->
            yieldForMergeCancellation(index)
            val voicemailNumber = voicemail.caller ?: ""
            val voicemailDisplayNumber = when {
                voicemailNumber.isBlank() -> "anonymous"
                else -> voicemailNumber
            }
            // A blank caller becomes null here, so it never matches a roster extension.
            val cleanedNumber = voicemailNumber.takeIf { it.isNotBlank() }

            // check roster
            val rosterMatchByNumber = cleanedNumber?.let { number ->
                data.roster.find { r ->
                    r.extension?.contains(number) == true
                }
            }

            // check non user extensions
            val nonUserMatch = lookups.extensionByNumber[voicemailNumber]

            val normalizedNumber = normalizeContactNumber(voicemailNumber.takeIf { it.isNotBlank() })

            // check phonebook
            val phonebookMatch = normalizedNumber
                ?.let { lookups.phonebookByNormalizedNumber[it] }

            // check local contacts
            val localMatch = normalizedNumber
                ?.let { lookups.localByNormalizedNumber[it] }
            val phonebookDisplayName = phonebookMatch?.let {
                listOf(it.prefix, it.firstName, it.lastName)
                    .filter { part -> !part.isNullOrBlank() }
                    .joinToString(" ")
                    .takeIf(String::isNotBlank)
            }

            // Name precedence is profile name, roster, non-user extension, phonebook, local
            // contact, then the number. A blank caller shows as "Anonymous" after capitalisation.
            val displayName = voicemail.profileName?.takeIf { it.isNotBlank() }
                ?: rosterMatchByNumber?.name
                ?: nonUserMatch?.displayName
                ?: (phonebookDisplayName ?: localMatch?.name)
                ?: voicemailDisplayNumber.replaceFirstChar { it.titlecase() }

            ColigoUICallLog(
                id = "voicemail:${voicemail.id ?: ""}",
                name = displayName,
                time = TimeUtils.resolveTimestamp(voicemail.date?.toLong()?.times(1000) ?: 0),
                timestamp = voicemail.date?.toLong()?.times(1000) ?: 0,
                cType = null,
                callee = null,
                caller = voicemailNumber,
                country = null,
                callBackNumber = voicemailDisplayNumber,
                hasDuration = true,
                sessionId = "voicemail:${voicemail.id ?: ""}",
                forwardedTo = null,
                isPickupCall = false,
                callerName = null,
                recordingId = null,
                hasTranscript = voicemail.hasTranscript == 1,
                voicemailId = voicemail.id?.toString(),
                isRecording = false,
                type = CallDirection.VOICEMAIL,
                isRead = voicemail.isNew == 0,
                localContact = localMatch,
                phonebookContact = phonebookMatch,
                nonUserContact = nonUserMatch,
                message = voicemail,
                answeredBy = null,
                rosterContact = rosterMatchByNumber,
                profileName = null,
                data = null,
            )
        }

        // This lets cancellation take effect before the final merge and sort.
        yield()

        val merged = ArrayList<RecentListItem>(callItems.size + voicemailItems.size)
        callItems.forEach { merged += RecentListItem.CallLogItem(it) }
        voicemailItems.forEach { merged += RecentListItem.CallLogItem(it) }
        // Newest first. sortedByDescending is stable, so on equal timestamps call items stay ahead
        // of voicemails.
        return merged.sortedByDescending { it.timestamp }
    }

}
