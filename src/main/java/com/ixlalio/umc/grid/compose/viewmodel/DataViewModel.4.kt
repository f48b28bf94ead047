package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.core.rest.RestTarget
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.avatar.AvatarProvider
import com.galvevik.vera.grid.callhistory.CallLog
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.PhonebookGroup
import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterUser
import com.ixlalio.umc.grid.compose.utils.PresenceType
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallDirection
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallLogData
import com.ixlalio.umc.grid.compose.viewmodel.recent.ColigoUICallLog
import com.ixlalio.umc.grid.compose.viewmodel.recent.PhonebookContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentRosterData
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umc.helper.PhoneNumberMapper
import java.util.Locale
import java.util.Objects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DataViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val TAG = DataViewModel::class.java.simpleName

        // Voicemails always win; otherwise the direction comes from the call log,
        // with queue/group calls counted as incoming once someone answered them.
        private fun adjustCall(isVoicemail: Boolean, data: CallLogData): CallDirection {
            // A voicemail flag overrides the logged direction, even for an outgoing call.
            if (isVoicemail) {
                return CallDirection.VOICEMAIL
            }
            // Direction values other than these three fall back to INCOMING.
            return when (data.direction) {
                "incoming" ->
                    if ((data.cType != "queue" && data.cType != "group") || data.answeredUser == null) {
                        // An ordinary incoming call, or a queue or group call nobody answered,
                        // counts as incoming only when the duration is not "0" and missed is not
                        // "true". Objects.equals lets a null missed value count as not missed.
                        if (data.duration != "0" && !Objects.equals(data.missed, "true")) {
                            CallDirection.INCOMING
                        } else {
                            CallDirection.MISSED
                        }
                    } else {
                        // A queue or group call with an answering user is incoming whatever its
                        // duration or missed flag says.
                        CallDirection.INCOMING
                    }
                "outgoing" -> CallDirection.OUTGOING
                "missed" -> CallDirection.MISSED
                else -> CallDirection.INCOMING
            }
        }

        private fun resolveCallBackNumber(data: CallLogData, direction: CallDirection): String =
            when (direction) {
                // Here an empty callee also falls through to pickedUpCaller, and then to an empty
                // string.
                CallDirection.OUTGOING ->
                    data.callee.takeUnless { it.isNullOrEmpty() } ?: data.pickedUpCaller ?: ""
                CallDirection.INCOMING, CallDirection.MISSED, CallDirection.VOICEMAIL ->
                    data.caller ?: ""
                else -> ""
            }

        /** Returns the file name of [path] without its extension, or null when that is empty. */
        private fun extractIdFromPath(path: String): String? =
            path.substringAfterLast("/").substringBeforeLast(".", "").takeIf { it.isNotEmpty() }
    }

    // ---- StateFlows -----------------------------------------------------------
    private val callLogsFlow =
        MutableStateFlow<List<CallLogData>>(emptyList())

    private val voicemailsFlow =
        MutableStateFlow<List<PortalVoicemailMessage>>(emptyList())

    // ---- Transcription Screens ---------------------------------------------------
    val transcriptionScreenUI: StateFlow<ColigoUICallLog>

    private val transcriptionOrSummaryID = MutableStateFlow<String?>("")

    // ---- Internal helpers -------------------------------------------------
    /**
     * Yields on every eighth iteration so that coroutine cancellation can propagate
     * during long-running merge operations.
     */
    private suspend fun yieldForMergeCancellation(cancellationCheckInterval: Int) {
        // Index 0 also yields, so with indexes 0 to 20 the yields happen at 0, 8 and 16.
        if (cancellationCheckInterval % 8 == 0 ){
            yield() // Allow coroutine cancellation to propagate
        }
    }

    /**
     * Picks the name shown for a call: reserved numbers are capitalised and prefixed,
     * otherwise the first non-empty candidate name is used (the first three are skipped
     * in the smart mobile flavor), falling back to the normalized number.
     */
    private fun resolveDisplayName(
        prefix: String?,
        direction: CallDirection,
        callee: String?,
        pickedUpCaller: String?,
        caller: String?,
        primaryName: String?,
        secondaryName: String?,
        tertiaryName: String?,
        fallbackName: String?,
    ): String {
        // A null or empty prefix adds nothing, and the prefix is used only for reserved numbers.
        val namePrefix = prefix?.takeIf { it.isNotEmpty() } ?: ""
        val number = when (direction) {
            // Only a null callee falls through here; an empty callee is kept as the number.
            CallDirection.OUTGOING ->
                callee ?: pickedUpCaller ?: safeGetString(com.galvevik.vera.R.string.anonymous)
            CallDirection.INCOMING, CallDirection.MISSED, CallDirection.VOICEMAIL ->
                caller ?: safeGetString(com.galvevik.vera.R.string.anonymous)
            else -> safeGetString(com.galvevik.vera.R.string.unknown)
        }
        val normalized = safeNormalizeNumber(number)
        // The lookup lowercases with Locale.ROOT so the match does not change with the device
        // language.
        if (RestTarget.RESERVED_NUMBERS.containsKey(normalized.lowercase(Locale.ROOT))) {
            // For example "VOICEMAIL" becomes "Voicemail", shown after the prefix.
            val reserved = normalized.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
            return namePrefix + reserved
        }
        // In the smart mobile flavor the first three names are never used, so only fallbackName or
        // the normalized number can be shown.
        primaryName?.takeIf { it.isNotEmpty() && !FlavorHelper.isSmartMobileApp() }?.let { return it }
        secondaryName?.takeIf { it.isNotEmpty() && !FlavorHelper.isSmartMobileApp() }?.let { return it }
        tertiaryName?.takeIf { it.isNotEmpty() && !FlavorHelper.isSmartMobileApp() }?.let { return it }
        fallbackName?.takeIf { it.isNotEmpty() }?.let { return it }
        return normalized
    }

    fun setSelectedTranscriptionOrSummaryId(id: String?){
        Log.i(TAG, "setSelectedVoicemailId::" + id)
        transcriptionOrSummaryID.value = id
    }


    /** True when there is already at least one recent-call row in memory. */
    fun areCallLogAvailable(): Boolean = callLogsFlow.value.isNotEmpty()

    // ````````````````````````````````````````````````````````````````````````````
    // 1.  CALL LOGS
    // ````````````````````````````````````````````````````````````````````````````
    fun onCallLogsReceived(newList: List<CallLog>) {
        viewModelScope.launch(Dispatchers.IO) {
            processCallLogs(newList, this@DataViewModel)
        }
    }

    fun onCallLogUpdated(callLog: CallLog) {
        viewModelScope.launch(Dispatchers.IO) {

            // Every row with the same sessionId gets the new values, and an update matching no row
            // leaves the list unchanged. Only these four fields are taken from the update; all
            // others keep their existing values.
            val currentList = callLogsFlow.value.map { existing ->
                if (existing.sessionId == callLog.sessionId) {
                    // keep the fields we actually expect to change
                    existing.copy(
                        recording = callLog.recording,
                        transcription = callLog.transcription,
                        topic = callLog.topic,
                        voicemailId = callLog.voicemailId,
                   )
                } else existing
            }

            // Apply the updated list on the main thread
            withContext(Dispatchers.Main) {

                // The list is built on the IO dispatcher and applied on the main thread.
                applyCallLogUpdate(this@DataViewModel, currentList)
            }
        }
    }


    // ````````````````````````````````````````````````````````````````````````````
    // 2.  LOCAL CONTACTS
    // ````````````````````````````````````````````````````````````````````````````
    fun onLocalContactsReceived(contacts: List<LocalContact>) {
        viewModelScope.launch(Dispatchers.IO) {
            processLocalContacts(contacts, this@DataViewModel)
        }
    }

    // ````````````````````````````````````````````````````````````````````````````
    // 3.  PHONEBOOK CONTACTS
    // ````````````````````````````````````````````````````````````````````````````
    fun onPhonebookContactsReceived(contacts: List<PhonebookContact>, grouped: PhonebookGrouped) {
        viewModelScope.launch(Dispatchers.IO){
            processPhonebookContacts(contacts, this@DataViewModel, grouped)
        }

    }

    // ````````````````````````````````````````````````````````````````````````````
    // 4.  VOICEMAILS
    // ````````````````````````````````````````````````````````````````````````````
    fun onVoicemailsReceived(newList: List<PortalVoicemailMessage>) {
        // The voicemail list is replaced whole on the caller's thread, with no merge and no
        // coroutine.
        voicemailsFlow.update { newList }
    }

    // ````````````````````````````````````````````````````````````````````````````
    // 5.  ROSTER NON-USER EXTENSIONS
    // ````````````````````````````````````````````````````````````````````````````
    fun onRosterNonUserExtensions(list: List<RosterNonUserExtension>) {
        viewModelScope.launch(Dispatchers.IO) {
            processNonUserExtensions(list , this@DataViewModel)
        }
    }


    // ````````````````````````````````````````````````````````````````````````````
    // 6.  RECENT-ROSTER DATA
    // ````````````````````````````````````````````````````````````````````````````
    fun onUsersReceived(list: List<RosterUser>) {
        viewModelScope.launch(Dispatchers.IO) {
            // The grid is obtained once per batch, not once per user.
            val gridInstance = GridProvider.obtain(getAppContext())
            // Missing text fields become empty strings, while originId and the avatar link can
            // stay null.
            val mapped = list.map { user: RosterUser ->
               RecentRosterData(
                    originId = user.getFieldValue(RosterUser.ID),
                    name = user.getFieldValue(RosterUser.DISPLAY_NAME) ?: "",
                    company = user.getFieldValue(RosterUser.COMPANY) ?: "",
                    identity = user.getFieldValue(RosterUser.IDENTITY) ?: "",
                    title = user.getFieldValue(RosterUser.JOB_TITLE) ?: "",
                    extension = user.getFieldValue(RosterUser.EXTENSION) ?: "",
                    profileAvatar = AvatarProvider.getAvatar()
                        ?.getAvatarDownloadLink(user.getFieldValue(RosterUser.AVATAR)),
                   isFavourite = gridInstance.rosterManager.isFavouriteMember(user),
                    presence = resolvePresence(user),
                   isRosterUser = true,
                   orgRosterUser =  user
                )
            }

            withContext(Dispatchers.Main) {
                applyRosterUsers(mapped, this@DataViewModel)
            }
        }
    }

    fun onUserUpdated(updated: RosterUser){
        viewModelScope.launch(Dispatchers.IO) {
            processUserUpdate(updated, this@DataViewModel)
        }
    }

    /**
     * Matching is case-sensitive; a null or unrecognised presence maps to UNKNOWN.
     */
    @Suppress("CognitiveComplexMethod")
    private fun resolvePresence(user: RosterUser): PresenceType =
        when (user.presence) {
            "offline"    -> PresenceType.OFFLINE
            "online"     -> PresenceType.ONLINE
            "on-device"  -> PresenceType.ON_DEVICE
            "away"       -> PresenceType.AWAY
            "busy"       -> PresenceType.BUSY
            else         -> PresenceType.UNKNOWN
        }


    private fun PhonebookContact.toPhoneBookContactData(phonebookGrouped: PhonebookGrouped): PhonebookContactData {
      // A contact is a favourite when one of its groups is a group of type "favorite".
      fun isFavorite(grouped: PhonebookGrouped, groupIds: List<String>): Boolean {
          for (pair in grouped.copyCollection()) {
              if (pair.first.getValue(PhonebookGroup.TYPE) != null
                  && "favorite" == pair.first.getValue(PhonebookGroup.TYPE)
                  && groupIds.contains(pair.first.getValue(PhonebookGroup.ID))
              ) {
                  // The first favourite group that the contact belongs to is enough.
                  return true
              }
          }
          return false
      }

      // Fields under the data object need the "data." prefix, while ID, EXTERNAL_REFERENCE and
      // MAIN_GROUP_ID are read at the top level. numbers keeps the raw value, and phoneNumbers
      // holds the list mapped from it.
      return  PhonebookContactData(
             originID = getFieldValue(PhonebookContact.ID),
             firstName = getFieldValue("data." + PhonebookContact.DATA_FIRST_NAME),
          lastName = getFieldValue("data." + PhonebookContact.DATA_LAST_NAME),
          type = getFieldValue("data." + PhonebookContact.PREFIX),
          title = getFieldValue("data." + PhonebookContact.JOB_TITLE),
          externalReference = getFieldValue(PhonebookContact.EXTERNAL_REFERENCE),
          mainGroupId = getFieldValue(PhonebookContact.MAIN_GROUP_ID),
          company = getFieldValue("data." + PhonebookContact.DATA_COMPANY_NAME),
          email = getFieldValue("data." + PhonebookContact.EMAIL),
          extension = getFieldValue("data." + PhonebookContact.EXTENSION),
          phoneNumbers = PhoneNumberMapper.getPhonebookContactPhoneNumbersList(
              getFieldValue("data." + PhonebookContact.DATA_NUMBERS),
              getAppContext()
          ),
          numbers =   getFieldValue("data." + PhonebookContact.DATA_NUMBERS),
          isFavourite = isFavorite(phonebookGrouped, getGroups() ))
    }

}
