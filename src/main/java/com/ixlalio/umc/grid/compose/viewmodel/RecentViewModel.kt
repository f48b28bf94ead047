/*
 * Backs the recent-calls screen: it holds the merged call-log and voicemail list, derives a
 * filtered, searched and time-sorted copy of it, and keeps the filter switches in
 * SharedPreferences. Voicemails are fetched on a background scope and merged into list, and every
 * merge calls filterRecents, which publishes filteredList on the main thread. Roster,
 * non-user-extension, phonebook and local-contact data are pushed in through the set methods and
 * then used to resolve display names for call-log rows. The class also builds Safe Args navigation
 * to the contact-details screen from whichever contact kind a row matched, and tracks which row's
 * call menu is open.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.galvevik.vera.core.rest.RestTarget
import com.galvevik.vera.grid.callhistory.CallLog
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.phonebook.local.LocalContactPhone
import com.galvevik.vera.grid.portal.PortalRepository
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.RosterGrouped
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.galvevik.vera.grid.voicemail.viewmodel.VoicemailRepository
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.ui.fragments.ColigoRecentFragmentDirections
import com.ixlalio.umc.grid.compose.viewmodel.recent.LocalContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.NonUserExtensionData
import com.ixlalio.umc.grid.compose.viewmodel.recent.PhonebookContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentRosterData
import com.ixlalio.umc.helper.DataResolver
import com.ixlalio.umc.helper.PhoneNumberMapper
import com.ixlalio.umc.utils.NetworkState
import com.ixlalio.umc.utils.Strings
import com.ixlalio.umc.utils.common.Logger
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

open class RecentViewModel(app: Application) :
    AndroidViewModel(app) {
    val context: Context = app.applicationContext

    /**
     * All filter switches below read their starting values from this file, so prefs must be
     * initialised before them.
     */
    private var prefs: SharedPreferences = app.getSharedPreferences(recent_filters, Context.MODE_PRIVATE)
    /**
     * Unfiltered source of truth, mixing call-log and voicemail items; filterRecents only reads
     * it, and getVoicemails replaces it.
     */
    var list = MutableLiveData<ArrayList<RecentItemUiColigo>>(arrayListOf())
    /**
     * The list the screen shows; it is written only on the main thread at the end of
     * filterRecents, always already sorted newest first.
     */
    var filteredList = MutableLiveData<ArrayList<RecentItemUiColigo>>(arrayListOf())
    val searchTextState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue(""))
    var searchResultEmpty = MutableLiveData(false)
    /**
     * Compose state backed by saved preferences; filterRecents persists this one together with
     * filterVoicemails and filterRecentSources.
     */
    var filterMissedCalls by mutableStateOf(prefs.getBoolean(recent_filter_missed_calls_key, false))
    var filterVoicemails by mutableStateOf(prefs.getBoolean(recent_filter_voicemails_key, false))
    var filterRecentSources by mutableStateOf(prefs.getBoolean(recent_filter_sources_key, false))
    var moreSelected = mutableStateOf(false)
    var saveSourcesEnabled: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Incoming and outgoing default to true on first launch, so turning on source filtering shows
     * both directions until the user narrows it.
     */
    var filterIncomingCalls by mutableStateOf(prefs.getBoolean(recent_filter_incoming_sources, true))
    var filterOutgoingCalls by mutableStateOf(prefs.getBoolean(recent_filter_outgoing_sources, true))
    var filterUnread by mutableStateOf(prefs.getBoolean(recent_filter_unread, false))
    /**
     * Computed once during construction from the switches above, which is why it has to stay
     * declared after them; saveSourceFilters refreshes it.
     */
    var sourcesTextDescription = MutableLiveData(getSourcesText())

    internal val repo = VoicemailRepository()
    internal val portalRepo = PortalRepository()
    /**
     * Separate from viewModelScope; the token refreshes and the voicemail fetch and delete calls
     * are launched here on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Plain list, not snapshot state, so replacing it through setLocalContacts does not by itself
     * trigger recomposition.
     */
    open val localContacts: MutableList<PhonebookContact> = mutableListOf()

    private var _rosterContacts = mutableStateListOf<RosterUser>()
    private var _nonUserExtension = mutableStateListOf<RosterNonUserExtension>()
    open val nonUserExtension: SnapshotStateList<RosterNonUserExtension> = _nonUserExtension
    val toggleRefresh = MutableStateFlow(false)
    /**
     * Snapshot state, so changing the open menu's id recomposes rows that read isCallMenuVisible.
     */
    private var callMenuShownItemId by mutableStateOf("")
    /**
     * Slot 0 holds the selected roster item id and slot 1 that user's phone number; closeCallMenu
     * resets both.
     */
    private var selectedProfilePhoneNumbers = arrayOf("", "")
    var networkState = MutableStateFlow(NetworkState.NETWORK_CONNECTED)

    private val _phonebookUsers = mutableStateListOf<PhonebookContact>()
    open val phonebookContacts: SnapshotStateList<PhonebookContact> = _phonebookUsers
    /**
     * Keeps the grouped object and replaces the observable contact list with its non-null entries,
     * which resolveRecentItemName then searches by display name.
     */
    open fun setPhonebookGrouped(phonebook: PhonebookGrouped) {
        phonebookGrouped = phonebook
        val phonebookUsers = phonebook.contacts.filterNotNull().toList()
        _phonebookUsers.clear()
        _phonebookUsers.addAll(phonebookUsers)
    }

    open val userId: String? = null
    private var phonebookGrouped: PhonebookGrouped? = null

    companion object {
        private val TAG = RecentViewModel::class.simpleName

        const val recent_filters = "recent_filters"
        const val recent_filter_missed_calls_key = "recent_filter_missed_calls_key"
        const val recent_filter_voicemails_key = "recent_filter_voicemails_key"
        const val recent_filter_sources_key = "recent_filter_sources_key"
        /**
         * The direction constants below are compared directly with CallLog.direction and
         * resolvedDirection values.
         */
        const val recent_filter_incoming_sources = "recent_filter_incoming"
        const val outgoing = "outgoing"
        const val incoming = "incoming"
        const val recent_filter_outgoing_sources = "recent_filter_outgoing"
        const val missed = "missed"
        const val recent_filter_unread = "recent_filter_missed"
    }

    /**
     * Builds the visible list in stages: a direction/source stage, then a voicemail override, then
     * the text search, then a sort. Worked example with sources on, incoming on, outgoing off,
     * unread on and missed off: incoming calls plus new voicemails are kept, and the unread branch
     * is skipped. The filtering runs on Dispatchers.Default, and only the final publish switches
     * to Main.
     */
    fun filterRecents() {
        viewModelScope.launch(Dispatchers.Default) {
            // Each switch is committed synchronously on the background thread, so the values are
            // on disk before the list is rebuilt.
            prefs.edit().putBoolean(recent_filter_missed_calls_key, filterMissedCalls).commit()
            prefs.edit().putBoolean(recent_filter_voicemails_key, filterVoicemails).commit()
            prefs.edit().putBoolean(recent_filter_sources_key, filterRecentSources).commit()

            // Two independent copies of list are taken, so list itself is never mutated and the
            // filtering cannot race with a replacement of list.value.
            val filteredList: ArrayList<RecentItemUiColigo> = list.value?.let { ArrayList(it) } ?: ArrayList()
            val list = ArrayList<RecentItemUiColigo>().apply {
                this@RecentViewModel.list.value?.let { addAll(it) }
            }
            // With source filtering on, the list is rebuilt only from the enabled categories, in
            // this order: incoming calls with new voicemails, outgoing calls, unread voicemails,
            // then missed calls.
            if (filterRecentSources) {
                filteredList.clear()
                if (filterIncomingCalls) {
                    filteredList.addAll(list.filterIsInstance<CallLogUiColigo>()
                        .filter { it.resolvedDirection == incoming }.toMutableList())
                    filteredList.addAll(list.filterIsInstance<VoicemailUiColigo>()
                        .filter { it.voicemail.isNew == 1 }.toMutableList())
                }
                if (filterOutgoingCalls) {
                    filteredList.addAll(list.filterIsInstance<CallLogUiColigo>()
                        .filter { it.resolvedDirection == outgoing }.toMutableList())
                }
                // Incoming already adds the new voicemails, so this guard stops them from being
                // added a second time.
                if (filterUnread && !filterIncomingCalls) {
                    filteredList.addAll(list.filterIsInstance<VoicemailUiColigo>()
                        .filter { it.voicemail.isNew == 1 }.toMutableList())
                }
                if (filterMissedCalls) {
                    filteredList.addAll(list.filterIsInstance<CallLogUiColigo>()
                        .filter { it.resolvedDirection == missed }.toMutableList())
                }
            } else {
                // Without source filtering, the missed-calls switch narrows the list to missed
                // calls; otherwise everything is kept.
                filteredList.clear()
                if (filterMissedCalls) {
                    filteredList.addAll(list.filterIsInstance<CallLogUiColigo>()
                        .filter { it.resolvedDirection == missed }.toMutableList())
                } else {
                    filteredList.addAll(list)
                }
            }
            // The voicemail switch overrides everything chosen above and keeps only voicemails,
            // narrowed to new ones when both the source and unread switches are on.
            if (filterVoicemails) {
                filteredList.clear()
                if (filterRecentSources && filterUnread) {
                    filteredList.addAll(list.filterIsInstance<VoicemailUiColigo>()
                        .filter { it.voicemail.isNew == 1 }.toMutableList())
                } else {
                    filteredList.addAll(list.filterIsInstance<VoicemailUiColigo>()
                        .toMutableList())
                }
            }
            //search filter
            val searchFilter = searchTextState.value.text.lowercase()
            // Removal goes through the iterator because removing from the list while looping over
            // it would throw ConcurrentModificationException.
            val searchIterator = filteredList.iterator()
            if (searchFilter.isNotEmpty()) {
                while (searchIterator.hasNext()) {
                    val searchItem = searchIterator.next()
                    // type 1: call log, type 2: voicemail
                    if (searchItem.type == RECENT_ITEM_CALL) {
                        // Outgoing calls are searched by callee words and incoming or missed ones
                        // by caller words, each alongside the row's resolved name; rows that
                        // Strings.checkIfAnyStringInListStartsWith rejects are dropped.
                        if ((searchItem as CallLogUiColigo).callLog.direction == outgoing) {
                            if (!Strings.checkIfAnyStringInListStartsWith(searchFilter,
                                    searchItem.callLog.callee.split(" "),
                                    searchItem.name)
                            ) searchIterator.remove()
                        } else {
                            if (!Strings.checkIfAnyStringInListStartsWith(searchFilter,
                                    searchItem.callLog.caller.split(" "),
                                    searchItem.name)
                            ) searchIterator.remove()
                        }
                    } else if (searchItem.type == RECENT_ITEM_VOICEMAIL) {
                        // Voicemails have no separate name field here, so the caller's resolved
                        // display name serves as both the word list and the name.
                        val caller = (searchItem as VoicemailUiColigo).voicemail.caller ?: ""
                        val label = DataResolver.resolveDisplayName(caller)
                        if (!Strings.checkIfAnyStringInListStartsWith(searchFilter,
                                label.split(" "),
                                label)
                        ) searchIterator.remove()
                    }
                }
            }
            // LiveData values must be set on the main thread; searchResultEmpty reads the unsorted
            // local list, which has the same size as the sorted one.
            withContext(Dispatchers.Main) {
                this@RecentViewModel.filteredList.value = sortRecentList(filteredList)
                searchResultEmpty.value = filteredList.isEmpty()
            }
        }
    }

    /**
     * Returns a new list sorted newest first by startTimeMillis and leaves the argument untouched;
     * sortByDescending is stable, so rows with equal times keep their order.
     */
    internal fun sortRecentList(filteredList: ArrayList<RecentItemUiColigo>): ArrayList<RecentItemUiColigo> {
        val sortedList: ArrayList<RecentItemUiColigo> = ArrayList()
        sortedList.addAll(filteredList)
        if (sortedList.size > 1) { //sort safe
            sortedList.sortByDescending { it.startTimeMillis }
        }
        return sortedList
    }

    /**
     * Joins the enabled source labels from string resources. With incoming, outgoing and unread
     * all on, the result is the incoming label, a comma and newline, the outgoing label, then a
     * comma and space and the unread label. With source filtering off, or with all three switches
     * off, the result is empty.
     */
    internal fun getSourcesText(): String {
        val appResources = getApplication<Application>().resources
        val builder = StringBuilder("")
        if (!filterRecentSources) {
            return ""
        }
        if (!filterIncomingCalls && !filterOutgoingCalls && !filterUnread) {
            builder.append("")
        } else {
            if (filterIncomingCalls) {
                builder.append(appResources.getString(R.string.incoming))
            }
            if (filterOutgoingCalls) {
                if (builder.isNotEmpty()) builder.append(",\n")
                builder.append(appResources.getString(R.string.outgoing))
            }
            if (filterUnread) {
                if (builder.isNotEmpty()) builder.append(", ")
                builder.append(appResources.getString(R.string.unread))
            }
        }

        return builder.toString()
    }

    /**
     * Enforces that missed calls and voicemails are not both on; if both are set, the first check
     * clears voicemails, so missed calls win. Only the source switches are persisted here, because
     * filterRecents saves the other three.
     */
    fun saveSourceFilters() {
        if (filterMissedCalls) {
            filterVoicemails = false
        }
        if (filterVoicemails) {
            filterMissedCalls = false
        }
        prefs.edit().putBoolean(recent_filter_incoming_sources, filterIncomingCalls).commit()
        prefs.edit().putBoolean(recent_filter_outgoing_sources, filterOutgoingCalls).commit()
        prefs.edit().putBoolean(recent_filter_unread, filterUnread).commit()
        prefs.edit().putBoolean(recent_filter_sources_key, filterRecentSources).commit()
        sourcesTextDescription.value = getSourcesText()
    }

    /**
     * Failures are only logged, so callers get no signal whether the refresh succeeded.
     */
    fun refreshPortalAuthToken() {
        scope.launch {
            try {
                portalRepo.refreshToken()
            } catch (t: Throwable) {
                t.printStackTrace()
                Logger.e("refresh portal auth token response error: ${t.message}")
            }
        }
    }

    fun refreshReachAuthToken() {
        scope.launch {
            try {
                repo.refreshToken()
            } catch (t: Throwable) {
                t.printStackTrace()
                Logger.e("refresh auth token response error: ${t.message}")
            }
        }
    }

    /**
     * Fetches voicemails, enriches them, then on Main swaps every voicemail item in list for the
     * new set while keeping call-log items, and refilters.
     */
    fun getVoicemails() {
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // The payload is used only when the result's isEmpty flag is true, and it is
                    // copied into a fresh ArrayList. With no userId or any other result, the
                    // launch ends without touching list.
                    repo.getVoiceMails(userId ?: return@withContext null).let {
                        if (it.isEmpty) it.getOrNull()?.let { voicemails -> ArrayList(voicemails) } else null
                    }
                } ?: return@launch

                // fetch the transcriptions in parallel
                val enriched = coroutineScope {
                    // Running inside coroutineScope makes this coroutine wait until every child
                    // started by enrich has finished before the merge below.
                    VoicemailEnrichment(response, this@RecentViewModel).enrich(this)
                }

                withContext(Dispatchers.Main) {
                    val items = ArrayList<RecentItemUiColigo>()
                    // filterNotTo copies only the non-voicemail items into items, so older
                    // voicemails are dropped rather than duplicated.
                    list.value?.filterNotTo(items) { it is VoicemailUiColigo }
                    items.addAll(enriched)
                    list.value = sortRecentList(items)
                    filterRecents()
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                Logger.e("get voicemails response error: ${t.message}")
            }
        }
    }

    /**
     * Never throws and never returns null: the transcription text comes back when the response's
     * isEmpty flag is set, and an empty string comes back on an error response, a missing payload
     * or an exception, each of which is logged with the voicemail id.
     */
    suspend fun getTranscriptionText(voicemailID: Int): String = withContext(Dispatchers.IO) {
        try {
            repo.getVoicemailTranscription(
                userId = userId ?: "", recordingId = voicemailID.toString()
            ).let {
                if (it.isEmpty) {
                    it.getOrNull() ?: ""
                } else {
                    Logger.e("$TAG.getTranscriptionText response error: $voicemailID ${it.errorsWrapper}")
                    ""
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger.e("$TAG getTranscriptionText response error: $voicemailID ${t.message}")
            ""
        }
    }

    /**
     * Serialises the addresses as a JSON array, so a single address becomes a one-element JSON
     * array of strings; null or an empty list gives the literal "[]".
     */
    private fun emailsToString(emails: List<String>?): String {
        return if (emails != null && emails.isNotEmpty()) {
            Gson().toJson(emails)
        } else "[]"
    }

    /**
     * onSuccess runs on the main thread only when the response's isEmpty flag is set; errors and
     * exceptions are logged, and the callback is not called.
     */
    fun deleteVoicemail(id: Int?, onSuccess: () -> Unit) {
        scope.launch {
            try {
                repo.deleteVoicemail(userId ?: return@launch, listOf(id.toString())).let {
                    if (it.isEmpty) {
                        withContext(Dispatchers.Main) {
                            onSuccess()
                        }
                    } else {
                        Logger.e("$TAG deleteVoicemail response error $id ${it.errorsWrapper}")
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                Logger.e("$TAG delete voicemail response error $id ${t.message}")
            }
        }
    }

    /**
     * Open so subclasses can change how local contacts are applied; by default it replaces the
     * whole list.
     */
    open fun setLocalContacts(localContacts: List<LocalContact>) {
        applyLocalContacts(localContacts)
    }

    /**
     * Maps [localContacts] into the local contacts list, replacing its
     * contents.
     */
    private fun applyLocalContacts(localContacts: List<LocalContact>) {
        val contacts = localContacts.map { initLocalContact(it) }
        this.localContacts.clear()
        this.localContacts.addAll(contacts)
    }

    /**
     * Turns a device contact into a PhonebookContact: the ID field gets a new random UUID on every
     * call, while the device id goes under LOCAL_CONTACT_ID. The full name goes in the first-name
     * slot with an empty last name, so getDisplayName returns it unchanged.
     */
    private fun initLocalContact(localContact: LocalContact): PhonebookContact {
        val contact = PhonebookContact()
        val dataMap = HashMap<String, String>()
        val fieldsMap = HashMap<String, String>()
        fieldsMap[PhonebookContact.ID] = UUID.randomUUID().toString()
        fieldsMap[LocalContact.LOCAL_CONTACT_ID] = localContact.id.toString()
        dataMap[PhonebookContact.DATA_FIRST_NAME] = localContact.name
        dataMap[PhonebookContact.DATA_LAST_NAME] = ""
        localContact.avatarString?.let {
            // The avatar string is stored under both AVATAR and DATA.
            dataMap[PhonebookContact.AVATAR] = it
            dataMap[PhonebookContact.DATA] = it
        }
        if (localContact.phones.isNotEmpty()) {
            // Phones are stored as a JSON string, and the keys come from
            // LocalContactPhoneWrapper's property names, number and contactNumberType.
            dataMap[PhonebookContact.DATA_NUMBERS] = wrapLocalContactPhones(localContact.phones)
        }
        if (localContact.emails.isNotEmpty()) {
            localContact.emails.forEach { contact.appendices.addEmail(it) }
        }
        contact.setFields(fieldsMap)
        contact.setData(dataMap)
        return contact
    }

    /**
     * Gson names each JSON key after the wrapper's property, so renaming a wrapper field changes
     * the stored format.
     */
    private fun wrapLocalContactPhones(phonesList: List<LocalContactPhone>): String =
        Gson().toJson(phonesList.map { LocalContactPhoneWrapper(it.phone, it.type) })

    /**
     * Looks a call up by remote identity when one is present; otherwise it falls back to an
     * extension match on the value from getCalleeOrCallerDependingOnDirection.
     */
    open fun getRosterByCallLog(callLog: CallLogUiColigo): RosterUser? {
        return if (callLog.remoteIdentity.isNullOrEmpty())
            getRosterByExtension(callLog.getCalleeOrCallerDependingOnDirection())
        else getRosterByRemoteIdentity(callLog.remoteIdentity)
    }

    open fun getRosterByRemoteIdentity(identity: String): RosterUser? =
        _rosterContacts.firstOrNull { it.getFieldValue(RosterUser.IDENTITY) == identity }

    /**
     * Matches when the roster EXTENSION field contains the extension followed by "@"; for example,
     * extension 204 matches a field of 204@host. The toList snapshot means the search walks a copy
     * of the state list.
     */
    open fun getRosterByExtension(extension: String): RosterUser? {
        return _rosterContacts.toList().firstOrNull {
            it.getFieldValue(RosterUser.EXTENSION)?.contains("$extension@") == true
        }
    }

    /**
     * Returns null with a debug log until non-user extensions have been loaded. Otherwise it
     * searches with the callee for outgoing calls and the caller for the rest, by substring of the
     * EXTENSION field; a missing party also gives null.
     */
    private fun getNonRosterUserByCallLog(recent: CallLogUiColigo): RosterNonUserExtension? {
        return if (nonUserExtension.isEmpty()) null.also {
            Log.d(
                "getNonRosterUserByCallLog", "nonUserExtension not loaded yet"
            )
        }
        else if (recent.callLog.direction == outgoing) recent.callLog.callee?.let {
            nonUserExtension.firstOrNull {
                entry -> entry.getFieldValue(RosterNonUserExtension.EXTENSION)?.contains(it) == true
            }
        }
        else recent.callLog.caller?.let {
            nonUserExtension.firstOrNull {
                entry -> entry.getFieldValue(RosterNonUserExtension.EXTENSION)?.contains(it) == true
            }
        }
    }

    /**
     * Incoming and missed calls use the caller; every other direction uses the callee, then
     * pickedUpCaller. A blank result is logged as a non-fatal exception and gives an empty string
     * instead of a formatted number.
     */
    fun resolvePhoneNumber(callLog: CallLog, context: Context): String {
        val number = when {
            callLog.direction == incoming || callLog.direction == missed ->
                callLog.caller

            else -> callLog.callee ?: callLog.pickedUpCaller ?: ""
        }

        return if (number.isNullOrBlank()) {
            Logger.e("resolvePhoneNumber",
                IllegalStateException("Non-fatal error logging :: resolvePhoneNumber: callLog missing number! direction=${callLog.direction}, caller=${callLog.caller}, callee=${callLog.callee}"))
            ""
        } else {
            PhonebookUtils.formatCallHistoryNumber(number, context)
        }
    }

    /**
     * Joins first and last name with one space, and uses the company name only when both are
     * empty. For example, first name Ann with no last name gives Ann.
     */
    open fun getDisplayName(item: PhonebookContact): String {
        val name = StringBuilder()
        val firstName = item.getData(PhonebookContact.DATA_FIRST_NAME)
        val lastName = item.getData(PhonebookContact.DATA_LAST_NAME)

        if (!firstName.isNullOrEmpty()) {
            name.append(firstName)
        }

        if (!lastName.isNullOrEmpty()) {
            if (name.isNotEmpty()) name.append(" ")
            name.append(lastName)
        }

        if (name.isEmpty() && item.getData(PhonebookContact.DATA_COMPANY_NAME) != null) {
            name.append(item.getData(PhonebookContact.DATA_COMPANY_NAME))
        }

        return name.toString()
    }

    /**
     * The label argument is overwritten for outgoing, incoming and missed calls, so the passed
     * value survives only for other directions. Lookup order: roster display name, then non-user
     * extension, phonebook contact, local contact, E.164 number, and finally the raw label, each
     * prefixed.
     */
    @Throws(JSONException::class)
    fun resolveRecentItemName(recent: CallLogUiColigo, context: Context, label: String): String {

        var label = label
        val prefix = if (recent.callLog.prefix.isNullOrEmpty()) "" else recent.callLog.prefix

        if (recent.callLog.direction == outgoing) {
            // Outgoing calls prefer pickedUpCaller over callee, and fall back to the anonymous
            // string only when both are null.
            label = recent.callLog.pickedUpCaller ?: recent.callLog.callee
                    ?: context.getString(R.string.anonymous)
        } else if (recent.callLog.direction == incoming) {
            // getOrDefault supplies the anonymous string only when the CALLER key is absent.
            label = recent.callLog.fields.getOrDefault(
                CallLog.CALLER, context.getString(R.string.anonymous)
            )
        } else if (recent.callLog.direction == missed) {
            label = recent.callLog.fields.getOrDefault(
                CallLog.CALLER, context.getString(R.string.anonymous)
            )
        }
        // matches tests the whole string, so only a one-letter label skips the lookup, along with
        // labels found in RestTarget.RESERVED_NUMBERS.
        if (!RestTarget.RESERVED_NUMBERS.containsKey(label.lowercase()) && !label.matches(Regex("[a-zA-Z]"))) {
            val rosterUser = getRosterByCallLog(recent)

            //no matching rosters
            if (rosterUser == null) {
                //get displayname from nonroster users
                val nonRosterUser = getNonRosterUserByCallLog(recent)
                // A non-user extension name is used only when the call was not picked up by
                // someone else; its first character is title-cased.
                if (nonRosterUser != null && recent.callLog.pickedUpCaller.isNullOrEmpty()) {
                    val displayname = nonRosterUser.name.replaceFirstChar {
                        it.titlecase()
                    }
                    return "$prefix$displayname"
                }
                //get label from phonebook contacts
                val phonebookContact = phonebookContacts.find {
                    // Phonebook contacts are matched by display name against the row's existing
                    // name, not by number.
                    getDisplayName(it) == recent.name
                }
                if (phonebookContact != null) {
                    return "$prefix${getDisplayName(phonebookContact)}"
                }

                // get label from local contacts
                val phoneNumber = resolvePhoneNumber(recent.callLog, context)
                // Local contacts are matched by the formatted number from resolvePhoneNumber.
                val localContact =
                    PhoneNumberMapper.getLocalPhonebookContactByPhoneNumber(
                        phoneNumber
                    )
                if (localContact != null) {
                    return "$prefix${getDisplayName(localContact)}"
                }

                //try to get e164 number if available
                val e164Number = PhonebookUtils.getE164Number(
                    label, context, !label.startsWith("+")
                )

                //fallback to number if nothing available
                if (e164Number.isNotEmpty()) {
                    return "$prefix$e164Number"
                }

            } else {

                // A roster match with an empty display name falls through to the prefixed raw
                // label.
                val rosterName = rosterUser.getFieldValue(RosterUser.DISPLAY_NAME) ?: ""
                if (rosterName.isNotEmpty()) {
                    return "$prefix$rosterName"
                }
            }
            return "$prefix$label"
        }

        // Reserved numbers and single letters: capitalize the first letter only.
        var lowercase = label.lowercase()
        if (lowercase.isNotEmpty())
            lowercase = "${
                lowercase[0].toString().uppercase()
            }${lowercase.substring(1)}"

        return "$prefix$lowercase"
    }

    /**
     * Forwards every argument positionally to the Safe Args action, so the order here must match
     * the action's argument list exactly.
     */
    fun navigateToContactDetails(
        userId: String,
        localContactId: Long,
        displayName: String,
        avatar: String,
        jobTitle: String,
        extension: String,
        phoneNumbers: String,
        emails: String,
        isPhonebookContact: Boolean,
        isLocalContact: Boolean,
        isRosterUser: Boolean,
        isFavourite: Boolean,
        remoteId: String,
        recentName: String,
        recentNumber: String,
        fromContacts:Boolean,
        displayRecentsTitle: Boolean,
        navigationController: NavController,
    ) {
        navigationController.navigate(
            ColigoRecentFragmentDirections.actionFragmentRecentToFragmentContactDetails(
                userId,
                localContactId,
                displayName,
                avatar,
                jobTitle,
                extension,
                phoneNumbers,
                emails,
                isPhonebookContact,
                isLocalContact,
                isRosterUser,
                isFavourite,
                remoteId,
                recentName,
                recentNumber,
                fromContacts,
                displayRecentsTitle,
            )
        )
    }

    /**
     * Navigates for the first non-null contact kind in this order: roster, non-user extension,
     * phonebook, then local contact. With none of them, it builds a number-only entry from the
     * callback number. A null id, or a local contact whose id is 0, returns without navigating.
     */
    fun navigateToRosterContactDetails(
        recentDisplayName: String,
        recentCallBackNumber: String,
        fromContacts: Boolean = false,
        localContact: LocalContactData?,
        rosterContact: RecentRosterData?,
        navigationController: NavController,
        phoneBookContact: PhonebookContactData?,
        nonUserExtensionContact: NonUserExtensionData?,
    ) {

        // Serialises phones as a JSON array of objects with contactNumberType and number keys; a
        // null type becomes Mobile, a null number an empty string, and a null or empty list gives
        // "[]".
        fun List<LocalContactPhone>?.numbersToString(): String {
            return if (this != null && this.isNotEmpty()) {
                this.joinToString(
                    prefix = "[", separator = ", ", postfix = "]"
                ) { contactPhoneNumber ->
                    JSONObject().apply {
                        put(
                            "contactNumberType", contactPhoneNumber.type ?: "Mobile"
                        )
                        put("number", contactPhoneNumber.phone ?: "")
                    }.toString()
                }
            } else {
                "[]"
            }
        }

        if (rosterContact != null) {
            with(rosterContact) {
                // The roster id fills both the user id and the remote id, and the avatar is
                // reduced to the value after avatar= in its URL.
                navigateToContactDetails(
                    id ?: return,
                    0L,
                    name ?: "",
                    "" + (avatarUrl?.let { extractAvatarValue(it) } ?: ""),
                    jobTitle ?: "",
                    extension ?: "",
                    "",
                    "",
                    false,
                    false,
                    true,
                    isFavorite,
                    id,
                    "",
                    "",
                    fromContacts,
                    true,
                    navigationController
                )
            }

        } else if (nonUserExtensionContact != null) {
            // Flagged as a roster user, not a favourite, and passed with no remote id.
            navigateToContactDetails(
                nonUserExtensionContact.id ?: return,
                0L,
                nonUserExtensionContact.displayName ?: "",
                "",
                "",
                nonUserExtensionContact.extension ?: "",
                "",
                "",
                false,
                false,
                true,
                false,
                "",
                "",
                "",
                fromContacts,
                true,
                navigationController
            )
        } else if (phoneBookContact != null) {
            with(phoneBookContact) {
                // Joins prefix, first and last name with single spaces and trims the result; for
                // example, prefix Dr with first name Ann and no last name gives Dr Ann.
                val fullName = "${if (prefix.isNullOrEmpty()) "" else "$prefix"}${
                    if (firstName.isNullOrEmpty()) "" else " $firstName"
                }${if (lastName.isNullOrEmpty()) "" else " $lastName"}".trim()

                // The single email, when present, is wrapped into a one-element JSON array so it
                // matches the format used for local contacts.
                val emailValue = email ?: ""
                navigateToContactDetails(
                    id ?: return,
                    0L,
                    fullName,
                    "",
                    jobTitle ?: "",
                    extension ?: "",
                    numbersRaw ?: "",
                    if (emailValue.isNotEmpty()) emailsToString(listOf(emailValue)) else "[]",
                    true,
                    false,
                    false,
                    isFavorite,
                    "",
                    recentDisplayName,
                    recentCallBackNumber.replace("+", ""),
                    fromContacts,
                    true,
                    navigationController
                )
            }
        } else {
            if (localContact == null) {
                // Uses the E.164 form when one can be produced, and otherwise the raw callback
                // number.
                val number = PhonebookUtils.getE164Number(
                    recentCallBackNumber, context, !recentCallBackNumber.startsWith("+")
                ).ifEmpty { recentCallBackNumber }
                // The number shown as the display name is also the one stored in the phone list
                // when Strings.isPhoneNumber accepts it; otherwise the raw callback number is
                // stored.
                val contactNumbers = if (Strings.isPhoneNumber(number)) {
                    listOf(PhoneNumber(number, "Mobile"))
                } else listOf(PhoneNumber(recentCallBackNumber, "Mobile"))
                val phones = Gson().toJson(contactNumbers)
                navigateToContactDetails(
                    "",
                    0L,
                    number,
                    "",
                    "",
                    "",
                    phones,
                    "",
                    false,
                    false,
                    false,
                    false,
                    "",
                    recentDisplayName,
                    recentCallBackNumber,
                    fromContacts,
                    true,
                    navigationController
                )
            } else {
                with(localContact) {
                    // A local contact with id 0 produces no navigation at all.
                    if (id != 0L) {
                        navigateToContactDetails(
                            id.toString(),
                            0L,
                            name ?: "",
                            avatar.toString(),
                            "",
                            "",
                            phones.numbersToString(),
                            emailsToString(emails),
                            true,
                            true,
                            true,
                            isFavorite,
                            "",
                            recentDisplayName,
                            recentCallBackNumber.replace("+", ""),
                            fromContacts,
                            true,
                            navigationController
                        )
                    }
                }
            }
        }


    }

    fun navigateToShomiDetailsFragment(navController: NavController) {
        navController.navigate(ColigoRecentFragmentDirections.actionFragmentRecentToFragmentShomiDetails(false))
    }

    /**
     * Returns the text after the first avatar= marker, for example abc for x?avatar=abc, and null
     * when the marker is absent or nothing follows it.
     */
    private fun extractAvatarValue(url: String): String? {
        val value = url.substringAfter("avatar=", "")
        return if (value.isEmpty()) null else value
    }

    /**
     * Replaces both roster lists with their non-null entries, with users sorted by display name
     * (null names sort first), then flips toggleRefresh so observers re-resolve names.
     */
    fun setRosterContacts(roster: RosterGrouped) {
        val rosterUsers = roster.users.filterNotNull().toList()
        val nonRosterUsers = roster.rosterNonUserExtension.filterNotNull().toList()
        val result = rosterUsers.sortedBy { it.getFieldValue(RosterUser.DISPLAY_NAME) }
        _rosterContacts.clear()
        _rosterContacts.addAll(result)
        _nonUserExtension.clear()
        _nonUserExtension.addAll(nonRosterUsers)
        toggleRefresh()
    }

    /**
     * A StateFlow emits only when the value changes, so flipping the boolean guarantees one
     * emission per call.
     */
    internal fun toggleRefresh() {
        toggleRefresh.value = !toggleRefresh.value
    }

    fun saveSelectedRosterUserId(itemId: String) {
        selectedProfilePhoneNumbers[0] = itemId
    }

    /**
     * A null profile or null phone leaves the previously stored number in slot 1, and the menu
     * opens for the id saved by saveSelectedRosterUserId.
     */
    fun showActionsMenuForRosterUser(profile: Profile?) {
        if (profile != null && profile.phone != null) {
            selectedProfilePhoneNumbers[1] = profile.phone!!
        }
        showCallActionsMenuForItemId(selectedProfilePhoneNumbers[0])
    }

    fun getSelectedRosterUserPhoneNumbers(): String {
        return selectedProfilePhoneNumbers[1]
    }

    fun showCallActionsMenuForItemId(itemId: String) {
        callMenuShownItemId = itemId
    }

    /**
     * A menu counts as visible only for the matching id, and only while PhoneControls reports that
     * an outgoing call can be made.
     */
    fun isCallMenuVisible(itemId: String): Boolean {
        return callMenuShownItemId == itemId && PhoneControls.getInstance().canMakeAnOutgoingCall()
    }

    /**
     * Clearing the id hides every menu; the number array is replaced rather than cleared in place.
     */
    fun closeCallMenu() {
        callMenuShownItemId = ""
        selectedProfilePhoneNumbers = arrayOf("", "")
    }

    /**
     * Its property names become the JSON keys written by wrapLocalContactPhones.
     */
    class LocalContactPhoneWrapper(
        var number: String,
        var contactNumberType: String,
    )
}
