/*
 * Loads the user's recent calls and voice messages from the REST connector, links each entry to a
 * matching employee, company or phonebook contact, and keeps the merged, unfiltered result in
 * recentsList. filterRecents() derives filteredList from that list using the persisted filter
 * flags and the search text, sorts it newest first, inserts date separator items and then bumps
 * recentsVersionFlow. Fetching runs on the IO dispatcher and hands the finished list to the main
 * thread before filtering. Deletions publish a copy of the list without the item and then call a
 * runner. The filter flags are Compose state backed by the "recent_filters" SharedPreferences, and
 * the remaining methods build navigation directions, display names and dialable numbers for a
 * single entry.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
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
import androidx.navigation.NavDirections

import com.galvevik.vera.R
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.database.repository.SwyxProfileRepository
import com.galvevik.vera.swyx.entity.SwyxCallDirection
import com.galvevik.vera.swyx.entity.data.GroupsDto
import com.galvevik.vera.swyx.entity.data.SwyxContactPresenceDto
import com.galvevik.vera.swyx.entity.data.SwyxProfileDTO
import com.galvevik.vera.swyx.entity.model.CompanyContact
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.entity.model.RecentCall
import com.galvevik.vera.swyx.entity.model.RecentCallState
import com.galvevik.vera.swyx.entity.model.VoiceMessage
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.GZIPUtils
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_COMPANY
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_EMPLOYEE
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_PHONEBOOK
import com.ixlalio.umc.swyx.fragment.SwyxRecentsFragmentDirections
import com.ixlalio.umc.swyx.model.CallHistoryItem
import com.ixlalio.umc.swyx.model.DateUIRecentItem
import com.ixlalio.umc.swyx.model.SwyxRecentItem
import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umc.utils.NetworkState
import com.ixlalio.umc.utils.Strings
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umc.utils.common.time.IMUtils
import com.ixlalio.umc.utils.ui.CountryCodeRepository
import com.ixlalio.umca.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds two list stages. recentsList is the source of truth and is only ever replaced as a whole.
 * filteredList is always rebuilt from it by filterRecents(), so any change to recentsList must be
 * followed by a filterRecents() call before the UI sees it.
 */
class SwyxRecentsViewModel(application: Application) : AndroidViewModel(application) {

    val tag: String = SwyxRecentsViewModel::class.java.simpleName

    var networkState: MutableStateFlow<NetworkState> = MutableStateFlow(NetworkState.NETWORK_CONNECTED)

    /**
     * Same file name as the RECENT_FILTERS constant below. The filter flags are read from here
     * once at construction and in reloadSources(), and written back by filterRecents() and
     * saveSourceFilters().
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("recent_filters", Context.MODE_PRIVATE)
    val context: Context = application.applicationContext
    /**
     * Unfiltered merge of CallHistoryItem and VoiceMessageItem entries from the last successful
     * fetch, minus any locally deleted ones. It is assigned with .value, so writes must happen on
     * the main thread, as LiveData.setValue requires.
     */
    var recentsList: MutableLiveData<ArrayList<SwyxRecentItem>> = MutableLiveData(ArrayList())
    /**
     * Display list: the filtered and searched entries, sorted by descending startTime, with a
     * DateUIRecentItem placed before each run of entries that share a date.
     */
    var filteredList: MutableLiveData<ArrayList<SwyxRecentItem>> = MutableLiveData(ArrayList())
    /**
     * Its text is lowercased and matched against numbers and names in filterRecents(). Changing it
     * alone does not refilter; a filterRecents() call is still needed.
     */
    val searchTextState = mutableStateOf(TextFieldValue(""))
    /**
     * Set by filterRecents() before date separators are added, so it is true whenever the filters
     * and search leave no call or voice message entries.
     */
    var searchResultEmpty: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * The missed-calls, voicemails and sources flags default to false when nothing has been
     * stored. filterRecents() writes them back on every call.
     */
    var filterMissedCalls by mutableStateOf(prefs.getBoolean(RECENT_FILTER_MISSED_CALLS_KEY, false))
    var filterVoicemails by mutableStateOf(prefs.getBoolean(RECENT_FILTER_VOICEMAILS_KEY, false))
    var filterRecentSources by mutableStateOf(prefs.getBoolean(RECENT_FILTER_SOURCES_KEY, false))
    var moreSelected: MutableState<Boolean> = mutableStateOf(false)
    var downloadInProgress = mutableStateOf(false)
    val previouslyOpenedVoicemailItemIndex = MutableLiveData(-1)
    val presenceList = mutableStateListOf<SwyxContactPresenceDto>()
    /**
     * Starts true so the first screen shows loading. fetchRecentCallList() sets it to true again
     * and resets it in its finally block, including on early returns.
     */
    var isLoading:MutableState<Boolean> = mutableStateOf(true)

    // Incremented each time filterRecents() publishes a new filtered list.
    private val _recentsVersionFlow = MutableStateFlow(0)
    val recentsVersionFlow: StateFlow<Int> = _recentsVersionFlow.asStateFlow()
    /**
     * A StateFlow drops a value equal to its current one. The ever-growing counter therefore makes
     * every filterRecents() call reach collectors, even when the new filtered list equals the old
     * one.
     */
    fun bumpRecentsVersion() { _recentsVersionFlow.value = _recentsVersionFlow.value + 1 }

    /**
     * Used here only to read the cached profile when the user's own numbers are not known yet.
     */
    private val repository: SwyxProfileRepository =
        SwyxProfileRepository(SwyxAppDatabase.getInstance(application))

    // Current user's own numbers (internal and public) and the groups they belong to.
    var myNumbers: Set<String> = emptySet()
    /**
     * Matched by name against the called name of incoming calls to find the group a call was
     * delivered to.
     */
    var myGroups: List<GroupsDto> = emptyList()

    // Country dialing code of the user's location, without "+" or "00"; null if unknown.
    // Passed to the country lookup in resolveCountry.
    private var dialingPrefix: String? = null

    /**
     * Replaces own numbers, groups and the dialing prefix together; a null profile clears all
     * three. For example, a country code of " +49 " is trimmed to "+49" and then stripped to "49",
     * "0049" also becomes "49", and a blank value becomes null. Country labels are recomputed only
     * when the prefix goes from null to known; a later change from one prefix to another leaves
     * the existing labels as they are.
     */
    fun setUserProfile(profile: SwyxProfileDTO?) {
        val prevPrefix = dialingPrefix
        this.dialingPrefix = profile?.location?.countryCode?.trim()?.removePrefix("+")?.removePrefix("00")
            ?.takeIf { it.isNotBlank() }
        // buildSet drops duplicates, so a number listed as both internal and public is stored
        // once. A null numbers list yields an empty set.
        myNumbers = buildSet {
            profile?.numbers?.forEach { num ->
                num.internalNumber?.let { add(it) }
                num.publicNumbers?.forEach { add(it) }
            }
        }
        myGroups = profile?.groups ?: emptyList()
        // Once the prefix becomes known, recompute the country labels of the loaded items.
        if (prevPrefix == null && dialingPrefix != null) {
            refreshExistingCountryLabels()
        }
    }

    /**
     * Rebuilds only the CallHistoryItem entries that already carry a country label, recomputing it
     * from the calling number with the new prefix and copying every other field. Entries without a
     * label were skipped on purpose during the fetch (matched contact or outgoing call) and stay
     * untouched. Because recentsList.value is assigned directly, this must run on the main thread.
     */
    private fun refreshExistingCountryLabels() {
        // If nothing has been loaded yet, there is nothing to relabel, and fetchRecentCallList()
        // will apply the prefix itself.
        val current = recentsList.value ?: return
        val updated = ArrayList<SwyxRecentItem>(current.size).apply {
            for (item in current) {
                // A null country marks an entry for which no label was wanted, so it is kept as is
                // rather than given one.
                if (item is CallHistoryItem && item.country != null) {
                    val source = item.item.mCallingNumber ?: ""
                    add(
                        CallHistoryItem(
                            item.item,
                            item.startTime,
                            resolveCountry(source),
                            item.forwardedFrom,
                            item.answeredBy,
                        )
                    )
                } else {
                    add(item)
                }
            }
        }
        recentsList.value = updated
        // The rebuilt labels reach the screen only through filteredList, which this call rebuilds.
        filterRecents()
    }

    // True if the number matches any of the user's own numbers.
    fun isMyself(number: String): Boolean =
        myNumbers.any { PhoneNumberHelper.areNumbersMatching(it, number) }


    /**
     * Source flags default to true for incoming and outgoing and to false for unread. Unlike the
     * flags above, they are persisted only by saveSourceFilters().
     */
    var filterIncomingCalls by mutableStateOf(
        prefs.getBoolean(RECENT_FILTER_INCOMING_SOURCES, true)
    )
    var filterOutgoingCalls by mutableStateOf(
        prefs.getBoolean(RECENT_FILTER_OUTGOING_SOURCES, true)
    )
    /**
     * Stored under the key "recent_filter_missed", which differs from
     * RECENT_FILTER_MISSED_CALLS_KEY, so the two flags do not overwrite each other.
     */
    var filterUnread by mutableStateOf(
        prefs.getBoolean(RECENT_FILTER_UNREAD, false)
    )

    /**
     * Calls getSourcesText() during construction, which reads filterRecentSources,
     * filterIncomingCalls, filterOutgoingCalls and filterUnread. This declaration must stay below
     * all of them, because Kotlin initialises properties in declaration order.
     */
    var sourcesTextDescription = MutableLiveData(getSourcesText())
    var saveSourcesEnabled = mutableStateOf(false)
    /**
     * Runs on the IO dispatcher. It first fills myNumbers and myGroups if they are empty, then
     * fetches recent calls and links each one to contacts. Next it fetches voice messages and
     * links them the same way. Finally it publishes the combined list on the main thread and
     * filters it. Any exception aborts the whole fetch, and the previous recentsList stays in
     * place.
     */
    fun fetchRecentCallList(contacts: List<EmployeeContact>, localContacts: SnapshotStateList<PhonebookContact>, companyContacts: List<CompanyContact>) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d(tag, "fetchRecentCallList() ")
                // Load own numbers and groups if not known yet; used by the own-number checks below.
                if (myNumbers.isEmpty()) {
                    // Fallback used when setUserProfile() has not supplied numbers. It takes the
                    // profile id and every "phone" entry of the cached numbers maps.
                    repository.getCachedProfile()?.let { profile ->
                        val ownNumbers = mutableSetOf<String>()
                        if (profile.id.isNotEmpty()) ownNumbers.add(profile.id)
                        profile.numbers.forEach { map -> map["phone"]?.let { phone -> ownNumbers.add(phone) } }
                        myNumbers = ownNumbers
                    }
                }
                if (myGroups.isEmpty()) {
                    // Groups are requested only when both a connector and a token exist. A failed
                    // or empty response leaves myGroups empty, and the next fetch tries again.
                    val restConnectorForGroups = SwyxLoginManager.restConnector
                    val token = SessionManager(App.appContext).getAccessToken()
                    if (restConnectorForGroups != null && token != null) {
                        val groupsResponse = restConnectorForGroups.getUserGroups(token)
                        if (groupsResponse != null && groupsResponse.isSuccessful) myGroups = groupsResponse.body() ?: emptyList()
                    }
                }

                isLoading.value = true
                // Each of these returns ends the coroutine without publishing anything, but the
                // finally block still clears isLoading.
                val accessToken = SessionManager(App.appContext).getAccessToken() ?: return@launch
                val restConnector = SwyxLoginManager.restConnector ?: return@launch
                val recentListResponse = restConnector.getRecentCalls(accessToken) ?: return@launch
                val recentList = recentListResponse.body() ?: return@launch

                val resultList = ArrayList<SwyxRecentItem>()
                // Which number and name are compared depends on direction: incoming calls use the
                // calling side, outgoing calls the called side. Any other direction value matches
                // no contact. The loops do not break, so when several contacts match, the last one
                // is kept, and writeUriData runs once per match.
                for (recentItem in recentList) {
                    var found = false
                    for (contact in contacts) {
                        if (recentItem.mDirection == SwyxCallDirection.INCOMING.value) {
                            if (recentItem.mCallingName == contact.displayName || recentItem.mCallingNumber == contact.number) {
                                //employee contact exists - add them
                                found = true
                                recentItem.employeeContact = contact
                                writeUriData(contact, recentItem)
                            }
                        } else if (recentItem.mDirection == SwyxCallDirection.OUTGOING.value) {
                            if (recentItem.mCalledName == contact.displayName || recentItem.mCalledNumber == contact.number) {
                                //employee contact exists - add them
                                found = true
                                recentItem.employeeContact = contact
                                writeUriData(contact, recentItem)
                            }
                        }
                    }
                    // Also check company contacts
                    for (contact in companyContacts) {
                        if (recentItem.mDirection == SwyxCallDirection.INCOMING.value) {
                            if (recentItem.mCallingName == contact.mName || recentItem.mCallingNumber == contact.mDialNumber) {
                                //company contact exists - add it
                                found = true
                                recentItem.companyContact = contact
                            }
                        } else if (recentItem.mDirection == SwyxCallDirection.OUTGOING.value) {
                            if (recentItem.mCalledName == contact.mName || recentItem.mCalledNumber == contact.mDialNumber) {
                                //company contact exists - add it
                                found = true
                                recentItem.companyContact = contact
                            }
                        }
                    }
                    if (!found) {
                        for (localContact in localContacts) {
                            // The numbers are stored as a JSON list of PhoneNumber and parsed
                            // again for every recent call. Whitespace is removed from both sides
                            // before matching, so "030 1234" and "0301234" are compared as
                            // "0301234".
                            val numbers = localContact.getData(PhonebookContact.DATA_NUMBERS)
                            if (numbers != null) {
                                val phoneNumbersType = object : TypeToken<List<PhoneNumber>>() {}.type
                                val localNumbers: List<PhoneNumber> = Gson().fromJson(
                                    numbers,
                                    phoneNumbersType
                                )
                                if (recentItem.mDirection == SwyxCallDirection.INCOMING.value) {
                                    val match = localNumbers.firstOrNull { localNum ->
                                        PhoneNumberHelper.areNumbersMatching(localNum.number.replace("\\s".toRegex(), ""), (recentItem.mCallingNumber ?: "").replace("\\s".toRegex(), ""))
                                    }
                                    if (match != null) {
                                        //contact found, yey!
                                        recentItem.phoneBookContact = localContact
                                        recentItem.mPhotoUri = Uri.parse(getPhonebookAvatarURI(localContact))
                                    }
                                } else if (recentItem.mDirection == SwyxCallDirection.OUTGOING.value) {
                                    val match = localNumbers.firstOrNull { localNum ->
                                        PhoneNumberHelper.areNumbersMatching(localNum.number.replace("\\s".toRegex(), ""), (recentItem.mCalledNumber ?: "").replace("\\s".toRegex(), "")
                                    )
                                    }
                                    if (match != null) {
                                        //contact found, yey!
                                        recentItem.phoneBookContact = localContact
                                        recentItem.mPhotoUri = Uri.parse(getPhonebookAvatarURI(localContact))
                                    }
                                }
                            }
                        }
                    }
                    // Own-number checks for incoming calls (group calls, answered by someone else).
                    val contactForPbx = recentItem.employeeContact ?: recentItem.companyContact ?: recentItem.phoneBookContact
                    val isIncoming = recentItem.mDirection == SwyxCallDirection.INCOMING.value
                    val checkOwnNumbers = isIncoming && myNumbers.isNotEmpty()
                    // Example: own numbers {"201"} and an incoming call to "300" named "Sales".
                    // The called number is not mine, so groupContact becomes the group named
                    // "Sales" if one exists in myGroups, and forwardedFrom is set to "Sales". With
                    // no own numbers known, all three values stay null.
                    val calledIsNotMine = checkOwnNumbers && !isMyself(recentItem.mCalledNumber ?: "")
                    recentItem.groupContact = if (calledIsNotMine) {
                        // Delivered to a number that isn't one of mine, e.g. a group of the user.
                        myGroups.firstOrNull { it.name == recentItem.mCalledName }
                    } else null
                    val forwardedFrom: String? =
                        if (calledIsNotMine) recentItem.mCalledName else null
                    val answeredBy: String? =
                        if (checkOwnNumbers && !isMyself(recentItem.mConnectedNumber ?: "")) recentItem.mConnectedName else null
                    // Only incoming calls that matched no contact get a country label, and only
                    // when the employee list passed in is not empty.
                    val country: String? = if (contacts.isNotEmpty() && contactForPbx == null && isIncoming) resolveCountry(recentItem.mCallingNumber ?: "") else null

                    // Extracts the number between "/Date(" and ")/". For example, "/Date(1234)/"
                    // splits into "1234)/", then "1234", giving 1234L. A missing marker, extra
                    // characters inside the brackets or a null start time throw here, and the
                    // catch below abandons the whole fetch.
                    val timestampPart = recentItem.mStartTime!!.split("/Date(")[1].split(")/")[0].toLong()
                    resultList.add(CallHistoryItem(recentItem, timestampPart, country, forwardedFrom, answeredBy))
                }

                val voiceMessagesResponse = SwyxLoginManager.restConnector!!.getAllVoiceMessages(accessToken)
                // A missing body or a failed response leads to null, and voice messages are then
                // skipped while the calls are still published.
                val voiceMessageList = voiceMessagesResponse?.body() as ArrayList<VoiceMessage>?
                Log.d(tag, "Voice messages " + voiceMessageList)
                if (voiceMessageList != null) {
                    for (vm in voiceMessageList) {
                        //extract voice message data
                        var found = false
                        for (contact in contacts) {
                            // Voice messages are linked to employees by calling name only.
                            // Phonebook matching uses the canonical calling number with whitespace
                            // removed.
                            if (vm.callingName == contact.displayName) {
                                //employee contact exists - add them
                                found = true
                                vm.employeeContact = contact
                                writeUriData(contact, vm)
                            }
                        }
                        if (!found) {
                            for (localContact in localContacts) {
                                val numbers = localContact.getData(PhonebookContact.DATA_NUMBERS)
                                if (numbers != null) {
                                    val phoneNumbersType = object : TypeToken<List<PhoneNumber>>() {}.type
                                    val localNumbers: List<PhoneNumber> = Gson().fromJson(
                                        numbers,
                                        phoneNumbersType
                                    )
                                    val match = localNumbers.firstOrNull { localNum ->
                                        PhoneNumberHelper.areNumbersMatching(localNum.number.replace("\\s".toRegex(), ""), vm.callingNumberCanonical.replace("\\s".toRegex(), "")
                                    )
                                }
                                    if (match != null) {
                                        //contact found, yey!
                                        vm.phoneBookContact = localContact
                                        vm.mPhotoUri = Uri.parse(getPhonebookAvatarURI(localContact))
                                    }
                                }
                            }
                        }

                        val timestampPart = vm.startTime.split("/Date(")[1].split(")/")[0].toLong()
                        // A transcription that fails to decompress becomes "", and so does one
                        // that GZIPUtils judges empty. The item therefore holds either real text
                        // or "".
                        var transcription = GZIPUtils.decompressTranscription(vm.transcription) ?: ""
                        if (GZIPUtils.isTranscriptionEmpty(transcription)) transcription = ""

                        val vmItem = VoiceMessageItem(vm, timestampPart, transcription)
                        // Seen state comes only from the server's viewedAt field at load time.
                        vmItem.isSeen.value = vmItem.item.viewedAt != null
                        resultList.add(vmItem)
                    }
                }

                // LiveData.setValue and the Compose state written by filterRecents() must be
                // changed on the main thread, which is why the hand-off happens here.
                withContext(Dispatchers.Main) {
                    recentsList.value = resultList
                    filterRecents()
                }
            } catch (ex: Exception) {
                // Only the message is logged, and the partly built resultList is discarded.
                ex.message?.let { Log.d(tag, it) }
            } finally {
                isLoading.value = false
            }
        }
    }

    /**
     * Takes the contact's AVATAR data and turns it into a URL string with resolveAvatarUrl.
     * Callers then parse that string into the item's photo Uri.
     */
    private fun getPhonebookAvatarURI(item: PhonebookContact): String {
        val avatarBase64 = item.getData(PhonebookContact.AVATAR)
        return resolveAvatarUrl(avatarBase64)
    }

    /**
     * Loads the employee's image through ImageToolsHelper and stores the Uri it extracts on the
     * call entry. The overload below does the same for a voice message.
     */
    private fun writeUriData(
        contact: EmployeeContact,
        recentItem: RecentCall
    ) {
        val photoBitmap = ImageToolsHelper.getContactImage(App.appContext, contact)
        recentItem.mPhotoUri = ImageToolsHelper.extractImageUri(photoBitmap)
    }

    private fun writeUriData(
        contact: EmployeeContact,
        vm: VoiceMessage
    ) {
        val photoBitmap = ImageToolsHelper.getContactImage(App.appContext, contact)
        vm.mPhotoUri = ImageToolsHelper.extractImageUri(photoBitmap)
    }


    /**
     * Call it on the main thread, since it writes LiveData and Compose state. It persists three
     * filter flags, filters a copy of recentsList by type and search text, sorts the result, adds
     * date separators, publishes filteredList and bumps the version counter.
     */
    fun filterRecents() {

        sourcesTextDescription.value = getSourcesText()

        // Each commit() writes to disk synchronously before the next line runs.
        prefs.edit().putBoolean(RECENT_FILTER_MISSED_CALLS_KEY, filterMissedCalls).commit()
        prefs.edit().putBoolean(RECENT_FILTER_VOICEMAILS_KEY, filterVoicemails).commit()
        prefs.edit().putBoolean(RECENT_FILTER_SOURCES_KEY, filterRecentSources).commit()


        val filterList = ArrayList<SwyxRecentItem>()
        recentsList.value?.let {
            filterList.addAll(it)
        }

        val originals = ArrayList<SwyxRecentItem>()
        recentsList.value?.let {
            originals.addAll(it)
        }
        // When none of the four type flags is set, no type filtering happens and every entry
        // passes on to the search step.
        if (filterIncomingCalls || filterOutgoingCalls || filterVoicemails || filterMissedCalls) {
            filterList.clear()

            // With incoming on, all incoming calls and all voice messages are taken, and the
            // missed and voicemail flags are not consulted.
            if (filterIncomingCalls) {
                filterList.addAll(originals.filter { it is CallHistoryItem && it.item.mDirection == SwyxCallDirection.INCOMING.value })
                filterList.addAll(originals.filter { it is VoiceMessageItem })
            } else {
                // With missed on, incoming calls in the NOT_ACCEPTED state are taken, and voice
                // messages are added exactly once, whether or not the voicemail flag is set. With
                // only voicemails on, the result is voice messages alone.
                if (filterMissedCalls) {
                    filterList.addAll(originals.filter { it is CallHistoryItem && it.item.mDirection == SwyxCallDirection.INCOMING.value && it.item.mState == RecentCallState.NOT_ACCEPTED.value })
                    if (!filterVoicemails) {
                        filterList.addAll(originals.filter { it is VoiceMessageItem })
                    }
                }
                if (filterVoicemails) {
                    filterList.addAll(originals.filter { it is VoiceMessageItem })
                }
            }

            // Outgoing calls form a separate category from everything added above, so the union
            // never holds an entry twice.
            if (filterOutgoingCalls) {
                filterList.addAll(originals.filter { it is CallHistoryItem && it.item.mDirection == SwyxCallDirection.OUTGOING.value })
            }
        }

        val searchString = searchTextState.value.text.lowercase()

        // Removal goes through the iterator, because removing from filterList inside a for-each
        // loop would throw ConcurrentModificationException.
        val findTask = filterList.iterator()
        if (searchString.isNotEmpty()) {
            while (findTask.hasNext()) {
                val item = findTask.next()
                if (item is CallHistoryItem) {
                    // The number is split by spaces so that each part is matched separately
                    val number = if (item.item.mDirection == SwyxCallDirection.INCOMING.value) {
                        item.item.mCallingNumber

                    } else {
                        item.item.mCalledNumber
                    }
                    // Outgoing calls fall back to the called number when there is no called name,
                    // so a nameless outgoing entry can still be found by typing its number.
                    val name = if (item.item.mDirection == SwyxCallDirection.INCOMING.value) {
                        item.item.mCallingName?:""
                    } else{
                        item.item.mCalledName?:number?:""
                    }
                    // A null number is passed as a null list, leaving the name as the only text to
                    // match.
                    if (!Strings.checkIfAnyStringContains(searchString, number?.split(" "), name)) {
                        findTask.remove()
                    }
                } else if (item is VoiceMessageItem) {
                    val vmItemName = item.item.callingName
                    if (!Strings.checkIfAnyStringContains(searchString,item.item.callingNumber.split(" "),vmItemName)) {
                        findTask.remove()
                    }
                }
            }
        }
        searchResultEmpty.value = filterList.isEmpty()
        sourcesTextDescription.value = getSourcesText()
        // Sorting happens before separators are added, so each date forms one contiguous run.
        // Sorting is stable, so entries with equal startTime keep their filter order.
        val sortedRecents = sortRecent(filterList)
        val dateSeparatedRecents = addDateSeparators(sortedRecents)
        filteredList.value = dateSeparatedRecents
        Log.d("SwyxRecentsScreen", "bumo recents")

        bumpRecentsVersion()
    }

    /**
     * Loads the country code table on every call. Returns "" when no country is found, which
     * differs from the null used for entries that get no label.
     */
    fun resolveCountry(number: String): String {
        val countryCodes = CountryCodeRepository.getCountryCodes(context)
        return CountryCodeRepository.findCountryByPhoneNumber(number, countryCodes, context, dialingPrefix) ?: ""
    }

    /**
     * Builds a list with a date separator in front of each run of items sharing the same date.
     */

    private fun addDateSeparators(recentItems: ArrayList<SwyxRecentItem>): ArrayList<SwyxRecentItem> {
        // The input must already be sorted by date, or the same date would get several separators.
        val result = ArrayList<SwyxRecentItem>()
        var lastDateText: String? = null

        recentItems.forEachIndexed { index, recentItem ->
            val startTime = recentItem.startTime
            val currentDateText = IMUtils.parseDate(startTime, context)

            // The first entry always gets a separator, and every later change of date text starts
            // a new one.
            if (lastDateText == null || currentDateText != lastDateText) {
                lastDateText = currentDateText
                // unique key for each separator
                val uniqueKey = "${startTime}_$index"

                result.add(DateUIRecentItem(currentDateText, startTime, uniqueKey))
            }

            result.add(recentItem)
        }

        return result
    }

    /**
     * Sorts a copy, so the caller's list keeps its order.
     */
    private fun sortRecent(items:ArrayList<SwyxRecentItem>): ArrayList<SwyxRecentItem>{
        val sorted = ArrayList<SwyxRecentItem>()
        sorted.addAll(items)
        sorted.sortByDescending { it.startTime }
        return sorted
    }

    fun deleteVoiceMessage(item: VoiceMessageItem) {
        viewModelScope.launch(Dispatchers.Default) {
            // Removes every element equal to the item from a copy. The new list is published and
            // re-filtered on Main, then the message is deleted on the server.
            val remaining = ArrayList<SwyxRecentItem>(recentsList.value.orEmpty().filter { it != item })
            withContext(Dispatchers.Main) {
                recentsList.value = remaining
                filterRecents()
            }
            DeleteVoiceMessageRunner(item, this@SwyxRecentsViewModel).invoke()
        }
    }

    fun deleteRecentItem(recent: CallHistoryItem){
        viewModelScope.launch(Dispatchers.Default) {
            // This works the same way as deleteVoiceMessage(): the filtered copy is published and
            // re-filtered on Main, then the entry is deleted on the server.
            val remaining = ArrayList<SwyxRecentItem>(recentsList.value.orEmpty().filter { it != recent })
            withContext(Dispatchers.Main) {
                recentsList.value = remaining
                filterRecents()
            }
            DeleteRecentItemRunner(recent, this@SwyxRecentsViewModel).invoke()
        }
    }

    /**
     * Returns "" when sources are off. Otherwise the text is built from the incoming and outgoing
     * labels: for example, both flags give "Incoming,\nOutgoing" in the app's strings, only
     * outgoing gives "Outgoing", and only unread gives "", because unread adds no label.
     */
    private fun getSourcesText(): String {
        val sources = StringBuilder("")
        if (!filterRecentSources) {
            return ""
        }
        if (filterIncomingCalls || filterOutgoingCalls || filterUnread) {
            if (filterIncomingCalls) {
                val incomingSource =
                    getApplication<Application>().resources.getString(R.string.incoming)
                sources.append(incomingSource)
            }
            if (filterOutgoingCalls) {
                if (sources.isNotEmpty()) {
                    sources.append(",\n")
                }
                val value = getApplication<Application>().resources.getString(R.string.outgoing)
                sources.append(value)
            }
        } else {
            sources.append("")
        }

        return sources.toString()
    }

    /**
     * Persists the four source flags and refreshes the label, but does not refilter, so the list
     * changes only on the next filterRecents() call.
     */
    fun saveSourceFilters() {
        prefs.edit().putBoolean(RECENT_FILTER_INCOMING_SOURCES, filterIncomingCalls).commit()
        prefs.edit().putBoolean(RECENT_FILTER_OUTGOING_SOURCES, filterOutgoingCalls).commit()
        prefs.edit().putBoolean(RECENT_FILTER_UNREAD, filterUnread).commit()
        prefs.edit().putBoolean(RECENT_FILTER_SOURCES_KEY, filterRecentSources).commit()
        sourcesTextDescription.value = getSourcesText()
    }

    /**
     * Discards any unsaved source changes by reading the stored values, with the same defaults as
     * at construction, and then refilters with them.
     */
    fun reloadSources() {
        filterIncomingCalls =
            prefs.getBoolean(RECENT_FILTER_INCOMING_SOURCES, true)
        filterOutgoingCalls =
            prefs.getBoolean(RECENT_FILTER_OUTGOING_SOURCES, true)
        filterUnread = prefs.getBoolean(RECENT_FILTER_UNREAD, false)
        filterRecentSources =
            prefs.getBoolean(RECENT_FILTER_SOURCES_KEY, false)
        sourcesTextDescription.value = getSourcesText()
        filterRecents()
    }

    fun clearSearch(){
        searchTextState.value = TextFieldValue("")
        searchResultEmpty.value = false
        filterRecents()
    }

    /**
     * filterRecents() persists the cleared missed, voicemail and sources flags. The cleared
     * incoming and outgoing flags are stored only by saveSourceFilters(), so reloadSources() can
     * bring them back. filterUnread is left unchanged.
     */
    fun clearFilters() {
        filterVoicemails = false
        filterMissedCalls = false
        filterRecentSources = false
        filterIncomingCalls = false
        filterOutgoingCalls = false
        filterRecents()
    }

    /**
     * A fire-and-forget server update whose result is not checked. The local isSeen state has to
     * be set by the caller.
     */
    fun setVoiceMailSeen(callId: Int) {
        viewModelScope.launch(Dispatchers.Default) {
            val accessToken = SessionManager(App.appContext).getAccessToken() ?: return@launch
            if (SwyxLoginManager.restConnector != null) {
                viewModelScope.launch(Dispatchers.Default) {
                    SwyxLoginManager.restConnector?.setVoiceMessageViewed(accessToken, callId, true)
                }
            }
        }
    }

    /**
     * Raises downloadInProgress before the asynchronous call is queued. Both Retrofit callbacks
     * and the catch block lower it. The early returns happen before the flag is raised, so they
     * leave it unchanged.
     */
    fun downloadVoiceMail(item: VoiceMessageItem) {
        val voiceMailCallId = item.item.callId
        viewModelScope.launch(Dispatchers.Default) {
            try {
                val accessToken = SessionManager(App.appContext).getAccessToken() ?: return@launch
                val restConnector = SwyxLoginManager.restConnector ?: return@launch
                downloadInProgress.value = true
                val downloadCall =
                    restConnector.downloadVoiceMessage(accessToken, voiceMailCallId)
                // No Call means no callback will ever run, so the flag is cleared here instead.
                if (downloadCall == null) downloadInProgress.value = false
                downloadCall?.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        downloadInProgress.value = false
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        downloadInProgress.value = false
                        Logger.e("Downloading Voice mail faild $t")
                        Log.e(tag, t.message.toString())
                    }
                })
            } catch (ex: Throwable) {
                ex.printStackTrace()
                downloadInProgress.value = false
                Logger.e("Voicemail download error: $ex")
                Log.e(tag, ex.message.toString())
            }
        }
    }

    /**
     * Name precedence: the server's calling name, then the phonebook display name when the calling
     * name is empty, then the canonical calling number. For example, an empty name with no
     * phonebook contact gives the canonical number.
     */
    fun resolveVoiceMessageName(recent: VoiceMessageItem): String {
        val itemName = recent.item.callingName
        val phonebookContact = recent.item.phoneBookContact
        val name =
            if (phonebookContact != null && itemName.isEmpty()) {
                phonebookContact.displayName ?: ""
            } else itemName
        return name.ifEmpty { recent.item.callingNumberCanonical }
    }

    /**
     * Chooses the destination by the linked contact: an employee first, then a phonebook contact,
     * otherwise a generic entry built from the voice message itself. The arguments are positional,
     * so their order must match the navigation action's parameter list.
     */
    fun getContactDetailsAction(showRecents: Boolean, recent: VoiceMessageItem): NavDirections? {
        val swyxForVoiceMessage = recent.item.employeeContact
        val phonebookContactForVoiceMessage = recent.item.phoneBookContact
        return if (swyxForVoiceMessage != null) {
            val employeeId = swyxForVoiceMessage.employeeId
            val displayName = swyxForVoiceMessage.name.toString()
            val numbers = swyxForVoiceMessage.numbers
            val imageFile = ImageToolsHelper.getContactImage(
                context,
                swyxForVoiceMessage
            )

            val uri: Uri? = ImageToolsHelper.extractImageUri(imageFile)

            SwyxRecentsFragmentDirections.actionFragmentRecentToFragmentContactDetails(
                CONTACT_TYPE_EMPLOYEE,
                employeeId.toString(),
                "",
                0L,
                displayName,
                uri.toString(),
                "",
                "",
                Gson().toJson(numbers),
                "",
                "",
                false,
                false,
                false,
                false,
                !showRecents,
                showRecents,
                false,
                swyxForVoiceMessage.chatUserId ?: "",
                "",
                )
        } else if (phonebookContactForVoiceMessage != null) {
            // add contact action
            val phoneBookAddContactId =
                phonebookContactForVoiceMessage.getFieldValue(PhonebookContact.ID)
            // Only device-local contacts carry a local contact id; the others pass 0.
            val phoneBookContactItemId =
                if (phonebookContactForVoiceMessage.isLocalContact) {
                    phonebookContactForVoiceMessage.localContactId
                } else 0L

            val phoneBookDisplayName = PhonebookContact.getDisplayName(phonebookContactForVoiceMessage)
            val phoneBookAvatarData =
                phonebookContactForVoiceMessage.getData(PhonebookContact.AVATAR) ?: ""

            val phoneBookJobTitle =
                phonebookContactForVoiceMessage.getData(PhonebookContact.JOB_TITLE) ?: ""
            val mCompanyName =
                phonebookContactForVoiceMessage.getData(PhonebookContact.DATA_COMPANY_NAME) ?: ""
            val extension =
                phonebookContactForVoiceMessage.getData(PhonebookContact.EXTENSION) ?: ""
            val phoneBookNumbers =
                phonebookContactForVoiceMessage.getData(PhonebookContact.DATA_NUMBERS) ?: ""
            val mEmails = phonebookContactForVoiceMessage.appendices.emails.toString()
            val isLocalContact = phonebookContactForVoiceMessage.isLocalContact
            // A phonebook contact without an ID yields null, so the caller gets no navigation
            // target.
            if (phoneBookAddContactId != null) {
                SwyxRecentsFragmentDirections.actionFragmentRecentToFragmentContactDetails(
                    CONTACT_TYPE_PHONEBOOK,
                    phoneBookAddContactId,
                    "",
                    phoneBookContactItemId,
                    phoneBookDisplayName!!,
                    phoneBookAvatarData,
                    phoneBookJobTitle,
                    extension,
                    phoneBookNumbers,
                    mEmails,
                    mEmails,
                    true,
                    isLocalContact,
                    false,
                    false,
                    false,
                    showRecents,
                    false,
                    "",
                    mCompanyName,
                )
            } else
                null
        } else {
            //show regular No Name only if there were no contact initially
            val userId = recent.item.userId.toString()
            // The fallback entry uses the voice message's display name and its canonical number,
            // typed "Mobile", as its only number.
            val mDisplayName = resolveVoiceMessageName(recent)
            val mNumbers = listOf(PhoneNumber(recent.item.callingNumberCanonical, "Mobile"))
            val mEmails = recent.item.phoneBookContact?.appendices?.emails?.toString() ?: ""

            SwyxRecentsFragmentDirections.actionFragmentRecentToFragmentContactDetails(
                0,
                userId,
                "",
                0L,
                mDisplayName,
                (recent.item.mPhotoUri).toString(),
                "",
                "",
                Gson().toJson(mNumbers),
                "",
                mEmails.toString(),
                false,
                false,
                false,
                false,
                false,
                showRecents,
                true,
                "",
                "",
                )
        }
    }


    /**
     * Same selection as the voice message variant, with company contacts checked between employee
     * and phonebook. This is the same precedence used for contactForPbx during the fetch.
     */
    fun getContactDetailsAction(showRecents: Boolean, recent: CallHistoryItem): NavDirections? {
        val swyxForRecentCall = recent.item.employeeContact
        val companyForRecentCall = recent.item.companyContact
        val phonebookContactForRecentCall = recent.item.phoneBookContact
        return if (swyxForRecentCall != null) {
            val employeeId = swyxForRecentCall.employeeId
            val displayName = swyxForRecentCall.name.toString()
            val numbers = swyxForRecentCall.numbers
            val imageFile = ImageToolsHelper.getContactImage(
                context,
                swyxForRecentCall
            )

            val uri: Uri? = ImageToolsHelper.extractImageUri(imageFile)

            SwyxRecentsFragmentDirections.actionFragmentRecentToFragmentContactDetails(
                CONTACT_TYPE_EMPLOYEE,
                employeeId.toString(),
                "",
                0L,
                displayName,
                uri.toString(),
                "",
                "",
                Gson().toJson(numbers),
                "",
                "",
                false,
                false,
                false,
                false,
                !showRecents,
                showRecents,
                false,
                swyxForRecentCall.chatUserId ?: "",
                "",
                )
        } else if (companyForRecentCall != null) {
            //company contact
            SwyxRecentsFragmentDirections.actionFragmentRecentToFragmentContactDetails(
                CONTACT_TYPE_COMPANY,
                this.toString(),
                "",
                0L,
                companyForRecentCall.name ?: "",
                "",
                "",
                "",
                companyForRecentCall.mDialNumber ?: "",
                "",
                "",
                false,
                false,
                true,
                false,
                true,
                false,
                false,
                "",
                "",
            )
        } else if (phonebookContactForRecentCall != null) {
            // add contact action
            val phoneBookAddContactId =
                phonebookContactForRecentCall.getFieldValue(PhonebookContact.ID)
            val phoneBookContactItemId =
                if (phonebookContactForRecentCall.isLocalContact) {
                    phonebookContactForRecentCall.localContactId
                } else 0L

            val phoneBookDisplayName = PhonebookContact.getDisplayName(phonebookContactForRecentCall)
            val phoneBookAvatarData =
                phonebookContactForRecentCall.getData(PhonebookContact.AVATAR) ?: ""

            val phoneBookJobTitle =
                phonebookContactForRecentCall.getData(PhonebookContact.JOB_TITLE) ?: ""
            val extension =
                phonebookContactForRecentCall.getData(PhonebookContact.EXTENSION) ?: ""
            val phoneBookNumbers =
                phonebookContactForRecentCall.getData(PhonebookContact.DATA_NUMBERS) ?: ""
            val mCompanyName =
                phonebookContactForRecentCall.getData(PhonebookContact.DATA_COMPANY_NAME) ?: ""
            val mEmails = phonebookContactForRecentCall.appendices.emails.toString()
            val isLocalContact = phonebookContactForRecentCall.isLocalContact
            if (phoneBookAddContactId != null) {
                SwyxRecentsFragmentDirections.actionFragmentRecentToFragmentContactDetails(
                    CONTACT_TYPE_PHONEBOOK,
                    phoneBookAddContactId,
                    "",
                    phoneBookContactItemId,
                    phoneBookDisplayName!!,
                    phoneBookAvatarData,
                    phoneBookJobTitle,
                    extension,
                    phoneBookNumbers,
                    mEmails,
                    mEmails,
                    true,
                    isLocalContact,
                    false,
                    false,
                    !showRecents,
                    showRecents,
                    false,
                    "",
                    mCompanyName,
                    )
            } else
                null
        } else {
            //show regular No Name only if there were no contact initially
            val userId = recent.item.mUserId.toString()
            // The number shown is the other party's: the caller for incoming calls, the callee
            // otherwise.
            val callNumber = if (recent.item.mDirection == SwyxCallDirection.INCOMING.value) {
                recent.item.mCallingNumber ?: ""
            } else {
                recent.item.mCalledNumber ?: ""
            }

            // Display name fallback chain: the resolved contact or call name, then the number,
            // then the localized anonymous string.
            var displayName = resolveRecentName(recent) ?: ""

            displayName =
                displayName.ifEmpty { callNumber }
            displayName = displayName.ifEmpty {
                context.resources.getString(R.string.anonymous)
            }

            val list = listOf(PhoneNumber(callNumber, "Mobile"))


            SwyxRecentsFragmentDirections.actionFragmentRecentToFragmentContactDetails(
                CONTACT_TYPE_COMPANY,
                userId,
                "",
                0L,
                displayName,
                recent.item.mPhotoUri.toString(),
                "",
                "",
                Gson().toJson(list),
                "",
                "",
                false,
                false,
                false,
                false,
                !showRecents,
                showRecents,
                true,
                recent.item.employeeContact?.chatUserId ?: "",
                "",
                )

        }
    }

    /**
     * Precedence here is employee, then phonebook, then company, and then the raw name of the
     * other party. Phonebook comes before company in this order, which differs from
     * getContactDetailsAction(). It returns null when the raw name is null.
     */
    fun resolveRecentName(recentItem: CallHistoryItem): String? {
        val swyxForRecentCall = recentItem.item.employeeContact
        val phonebookContactForRecentCall = recentItem.item.phoneBookContact
        val companyForRecentCall = recentItem.item.companyContact
        if (swyxForRecentCall?.displayName != null) {
            return swyxForRecentCall.displayName
        } else if (phonebookContactForRecentCall?.displayName != null) {
            return phonebookContactForRecentCall.displayName
        } else if(companyForRecentCall?.name != null){
            return companyForRecentCall.name
        }
        else{
            return if (recentItem.item.mDirection == SwyxCallDirection.INCOMING.value) {
                recentItem.item.mCallingName
            } else {
                recentItem.item.mCalledName
            }
        }
    }

    /**
     * For outgoing calls it returns the called number in E.164 form, and for incoming calls the
     * calling number. Any other or null direction returns null. The third argument to
     * getE164Number depends on whether the called number starts with "+", and that same value is
     * used for the calling number as well.
     */
    fun getPhoneNumber(recent: CallHistoryItem,context: Context): String? {

        val mCalledNumber:String = recent.item.mCalledNumber ?: ""
        val mCallingNumber:String? = recent.item.mCallingNumber
        val prependPlusInternationalCall = mCalledNumber.startsWith("+")
        val mCalledNumberE164 = PhonebookUtils.getE164Number(
            mCalledNumber,
            context,
            !prependPlusInternationalCall
        )
        if (recent.item.mDirection != null
            && recent.item.mDirection == SwyxCallDirection.OUTGOING.value
        ) {
           return mCalledNumberE164
        } else if (
            recent.item.mDirection != null
            && recent.item.mDirection == SwyxCallDirection.INCOMING.value
            ) {
                val mCallingNumberE164 = PhonebookUtils.getE164Number(
                    mCallingNumber ?: "", context,
                    !prependPlusInternationalCall)
                return mCallingNumberE164
            }else return null
    }

    /**
     * Only one call menu can be open at a time, since opening one replaces the stored id.
     */
    fun showCallActionsMenuForItemId(itemId: String){
        callMenuShownItemId = itemId
    }

    /**
     * "" stands for no open menu, so item ids passed here must be non-empty to tell an open menu
     * from a closed one.
     */
    fun isCallMenuVisible(itemId: String): Boolean{
        return callMenuShownItemId == itemId
    }

    fun closeCallMenu(){
        callMenuShownItemId = ""
    }

    /**
     * Compose state, so screens that read isCallMenuVisible() recompose when the open menu
     * changes.
     */
    private var callMenuShownItemId: String by mutableStateOf("")

    companion object {
        // Keys of the filter flags inside the "recent_filters" preferences file.
        const val RECENT_FILTER_MISSED_CALLS_KEY = "recent_filter_missed_calls_key"
        const val RECENT_FILTER_VOICEMAILS_KEY = "recent_filter_voicemails_key"
        const val RECENT_FILTER_SOURCES_KEY = "recent_filter_sources_key"

        const val RECENT_FILTERS = "recent_filters"
        const val RECENT_FILTER_INCOMING_SOURCES = "recent_filter_incoming"
        const val RECENT_FILTER_OUTGOING_SOURCES = "recent_filter_outgoing"
        // The value "recent_filter_missed" is distinct from the missed-calls key above, so both
        // flags are stored independently.
        const val RECENT_FILTER_UNREAD = "recent_filter_missed"
    }
}
