/*
 * Backs a contact details screen. Compose state and LiveData fields describe the contact, its
 * numbers, emails, presence, and a recent-activity list mixing calls and voice messages. Update
 * methods parse JSON strings into the number and email lists. setUserProfile should run before
 * fetchRecentCallList so incoming and group calls are judged against the user's own numbers and
 * groups. fetchRecentCallList keeps calls and voice messages matching the contact by name or
 * number, sorts them newest first, and publishes them to list and, with date headers, to
 * filteredList. Contact type flags pick the source used by getNumberToCall.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.swyx.SwyxUserProfileManager
import com.galvevik.vera.swyx.entity.SwyxCallDirection
import com.galvevik.vera.swyx.entity.data.GroupsDto
import com.galvevik.vera.swyx.entity.data.SwyxContactPresenceDto
import com.galvevik.vera.swyx.entity.data.SwyxProfileDTO
import com.galvevik.vera.swyx.entity.model.ContactNumber
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.entity.model.RecentCall
import com.galvevik.vera.swyx.entity.model.RecentCallState
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.viewmodel.ContactDetailsViewModel.DialogType
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragmentDirections
import com.ixlalio.umc.swyx.model.CallHistoryItem
import com.ixlalio.umc.swyx.model.DateUIRecentItem
import com.ixlalio.umc.swyx.model.SwyxBLFOption
import com.ixlalio.umc.swyx.model.SwyxPresenceOption
import com.ixlalio.umc.swyx.model.SwyxRecentItem
import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umc.utils.Strings
import com.ixlalio.umc.utils.common.time.IMUtils
import com.ixlalio.umca.App
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.awaitResponse

/**
 * Top-level tag used by the class's log calls, except for the JSON parse error in
 * updateEmployeeData.
 */
private val TAG: String = SwyxContactDetailsViewModel::class.java.simpleName

class SwyxContactDetailsViewModel : ViewModel() {
    var remoteId: String? = ""
    var displayName = mutableStateOf("")
    var userId: String? = ""
    var employeeNumbers = mutableStateListOf<String>()
    private var employeeNumbersAndEmail = mutableStateListOf<ContactNumber>()
    var emailList = mutableStateListOf<String>()
    var emails: String? = ""
    var jobTitle: String? = ""
    var companyName = mutableStateOf("")
    var localPhoneNumbers: String? = ""
    var localPhoneNumberList = mutableStateListOf<PhoneNumber>()
    var localContactId: Long? = null
    private val _extension: MutableLiveData<String> = MutableLiveData("")
    val displayRecents = MutableLiveData(true)
    var isFavourite: Boolean? = false
    var isRosterUser: Boolean? = false
    var isPhonebookContact: Boolean? = false
    var isCompanyContact: Boolean? = false
    var isUnknown: Boolean? = false
    var isLocalContact = false
    var employee: EmployeeContact? = null
    val extension: LiveData<String> = _extension
    var avatar: MutableState<String> = mutableStateOf("")
    var contactType: Int = 0
    var userHasChatFeature = mutableStateOf(false)
    var chatUserId = mutableStateOf("")
    /**
     * Chat is offered only when the feature flag is set and a chat user id is known; either one
     * alone is not enough.
     */
    val isChatAvailableForUser: Boolean
        get() = userHasChatFeature.value && chatUserId.value.isNotEmpty()
    var userProfileExtension: String = ""
    var userProfileDisplayName: String = ""

    var fromContacts: Boolean? = false

    // This is for contacts
    var presenceAvatarOption: MutableState<SwyxPresenceOption> =
        mutableStateOf(SwyxPresenceOption.Offline)
    /**
     * Holds a string resource id, not text.
     */
    var presenceTextAvatar: MutableState<Int> = mutableStateOf(R.string.empty)
    var blfOption: MutableState<SwyxBLFOption> = mutableStateOf(SwyxBLFOption.Idle)

    val presenceList = mutableStateListOf<SwyxContactPresenceDto>()
    /**
     * list keeps the sorted calls and voice messages, while filteredList holds the same items with
     * date headers inserted.
     */
    var list: MutableLiveData<ArrayList<SwyxRecentItem>> = MutableLiveData(ArrayList())
    var filteredList = mutableStateListOf<SwyxRecentItem>()

    // user's own profile
    private var myNumbers: Set<String> = setOf()
    private var myGroups: List<GroupsDto> = listOf()

    val previouslyOpenedVoicemailItemIndex = MutableLiveData(-1)

    fun isMe(extension: String): Boolean {
        // An exact match, so "12" does not match a profile extension of "1234". An empty
        // extension never matches.
        return extension.isNotEmpty() && userProfileExtension == extension
    }

    /**
     * Collects every internal and public number of the profile into a set, so repeats collapse. A
     * null profile, or one without numbers, clears the numbers, and a missing group list clears
     * the groups.
     */
    fun setUserProfile(profile: SwyxProfileDTO?) {
        val numbers = mutableSetOf<String>()

        profile?.numbers?.forEach { number ->
            number.internalNumber?.let { numbers.add(it) }
            number.publicNumbers?.forEach { publicNumber ->
                numbers.add(publicNumber)
            }
        }

        myNumbers = numbers
        myGroups = profile?.groups ?: listOf()
    }

    /**
     * Matching is left to PhoneNumberHelper.areNumbersMatching rather than plain string equality.
     */
    private fun isMyself(number: String): Boolean =
        myNumbers.any { PhoneNumberHelper.areNumbersMatching(it, number) }

    /**
     * An incoming call counts as a group call unless its called number is one of the user's own.
     * For a group call, the group is looked up by called name and that name becomes forwardedFrom.
     * Example: an incoming call to a number outside myNumbers with called name Sales sets
     * groupContact to the group named Sales, if one exists, and forwardedFrom to Sales. answeredBy
     * is the connected name when SwyxUserProfileManager does not treat the connected number as the
     * user's own.
     */
    private fun createCallHistoryItem(recentCall: RecentCall, startTime: Long): CallHistoryItem {
        val isIncoming = recentCall.mDirection != null
                && recentCall.mDirection == SwyxCallDirection.INCOMING.value
                && myNumbers.isNotEmpty()

        var isGroup = isIncoming

        // an incoming call to one of my own numbers is not a group call
        if (isIncoming && isMyself(recentCall.mCalledNumber ?: "")) {
            isGroup = false
        }

        // This mutates the passed RecentCall, and it resets groupContact to null for calls that
        // are not group calls.
        recentCall.groupContact = if (isGroup)
            myGroups.find { it.name == recentCall.mCalledName }
        else
            null

        val forwardedFrom = if (isGroup) recentCall.mCalledName else null
        val answeredBy = if (isIncoming && !SwyxUserProfileManager.isMyself(recentCall.mConnectedNumber ?: "")) {
            recentCall.mConnectedName
        } else
            null

        return CallHistoryItem(recentCall, startTime, forwardedFrom = forwardedFrom, answeredBy = answeredBy)
    }

    /**
     * postValue lets this be called off the main thread. Observers see the value once the main
     * thread handles it, and several quick posts can collapse to the last one.
     */
    fun updateExtension(newExtension: String?){
        _extension.postValue(newExtension)
    }

    /**
     * Runs on the main dispatcher and returns without changes when there is no token or no
     * connector. Any exception, including a malformed start time, is caught and logged, and the
     * previous lists stay as they were. Voice messages are fetched only when the recent-call body
     * is non-null.
     */
    fun fetchRecentCallList(context: Context) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                Log.d(TAG, "fetchRecentCallList() ")
                val token =
                    SessionManager(App.appContext).getAccessToken() ?: return@launch
                if (SwyxLoginManager.restConnector == null) return@launch
                val response = SwyxLoginManager.restConnector!!
                    .getRecentCalls(token)
                val newItems = response?.body()
                if (newItems != null) {
                    var callList = ArrayList<SwyxRecentItem>()
                    // Outgoing calls are matched on the called party and every other direction on
                    // the calling party, either by exact display name or by number through
                    // isCallHistoryNumber.
                    val filteredList = newItems.filter { item ->
                        when (item.mDirection) {
                            //outgoing
                            SwyxCallDirection.OUTGOING.value -> {
                                var nameMatches = item.mCalledName == displayName.value
                                nameMatches || isCallHistoryNumber(item.mCalledNumber)
                            }
                            //all other directions
                            else -> {
                                val nameMatches = item.mCallingName == displayName.value
                                nameMatches || isCallHistoryNumber(item.mCallingNumber)
                            }
                        }
                    }
                    filteredList.forEach { item ->
                        val startTime =
                            item.mStartTime!!.split("/Date(").get(1).split(")/").get(0).toLong()

                        val callItem = createCallHistoryItem(item, startTime)
                        callList.add(callItem)
                    }

                    val voiceResponse =
                        SwyxLoginManager.restConnector!!.getAllVoiceMessages(token)
                    val voiceItems = voiceResponse?.body()


                    Log.d(TAG, "Voice messages " + voiceItems)

                    if (voiceItems != null) {
                        // Voice messages are matched only on the calling side, by name or
                        // canonical number.
                        val vmFiltered = voiceItems.filter { item ->
                            item.callingName == displayName.value || isCallHistoryNumber(item.callingNumberCanonical)
                        }
                        vmFiltered.forEach { item ->
                            val startTime = item.startTime
                                .split("/Date(")
                                .get(1)
                                .split(")/")
                                .get(0)
                                .toLong()

                            val voiceMessage = VoiceMessageItem(item, startTime)
                            // A message counts as seen once the server reports a viewedAt time.
                            voiceMessage.isSeen.value = voiceMessage.item.viewedAt != null
                            callList.add(voiceMessage)
                        }
                    }
                    callList = sortRecent(callList)

                    // Assigning through value works here because the coroutine runs on the main
                    // dispatcher.
                    list.value = callList

                    if (list.value != null) {
                        this@SwyxContactDetailsViewModel.filteredList.clear()
                        this@SwyxContactDetailsViewModel.filteredList.addAll(list.value!!)
                        // The final contents of filteredList are the date-separated version.
                        // addDateSeparators relies on the newest-first order to start a new header
                        // only when the date changes.
                        val itemsWithDate = addDateSeparators(sortRecent(callList), context)
                        this@SwyxContactDetailsViewModel.filteredList.clear()
                        this@SwyxContactDetailsViewModel.filteredList.addAll(itemsWithDate)
                    }
                }
            } catch (e: Exception) {
                e.message?.let { Log.d(TAG, it) }
            }
        }
    }

    /**
     * Walks the items in order and inserts a DateUIRecentItem before the first item of each run
     * that shares the same IMUtils.parseDate result. Example: two calls today and one yesterday,
     * newest first, give header, call, call, header, call. Unsorted input would repeat headers for
     * the same date.
     */
    private fun addDateSeparators(recentItems: List<SwyxRecentItem>, context: Context): List<SwyxRecentItem> {
        val itemsWithSeparators = mutableListOf<SwyxRecentItem>()
        var currentDate: String? = null

        for (item in recentItems) {
            val date = IMUtils.parseDate(item.startTime, context)

            if (currentDate == null || date != currentDate) {
                currentDate = date
                itemsWithSeparators.add(DateUIRecentItem(currentDate, item.startTime, item.startTime.toString()))
            }

            itemsWithSeparators.add(item)
        }

        return itemsWithSeparators
    }


    /**
     * Returns a new list and leaves the input untouched. sortByDescending is stable, so items with
     * equal start times keep their relative order.
     */
    private fun sortRecent(items: ArrayList<SwyxRecentItem>): ArrayList<SwyxRecentItem> {
        val list = ArrayList<SwyxRecentItem>()
        list.addAll(items)

        if (list.size > 1) {
            list.sortByDescending { item ->
                item.startTime
            }
        }
        return list
    }

    /**
     * Non-empty JSON replaces the list with the parsed PhoneNumber entries, and malformed JSON
     * throws out of this method because nothing here catches it. Without JSON, an anonymous
     * display name gets a single placeholder entry built from the anonymous and personal-source
     * strings, and any other name empties the list.
     */
    fun updateLocalPhoneNumbers(phoneNumbersJson: String?) {
        val gson = Gson()
        val sourceType = object : TypeToken<List<PhoneNumber>>() {}.type
        if (!phoneNumbersJson.isNullOrEmpty()) {
            val phoneNumbers: List<PhoneNumber> = gson.fromJson(phoneNumbersJson, sourceType)
            localPhoneNumberList.clear()
            localPhoneNumberList.addAll(phoneNumbers)
        } else {
            val isAnonymous = displayName.value == App.appContext.getString(R.string.anonymous)
            if (isAnonymous) {
                localPhoneNumberList.clear()
                localPhoneNumberList.add(
                    PhoneNumber(
                        App.appContext.getString(R.string.anonymous),
                        App.appContext.getString(R.string.source_personal)
                    )
                )
            } else {
                localPhoneNumberList.clear()
                Log.i(TAG, "phoneNumbersJson was null or empty")
            }
        }
    }

    /**
     * All three lists are cleared first, so empty input leaves them empty. The input may be a
     * JSON array of entries or a single number: a JSON string or a plain dial string such as 200
     * or +49 89 1234567, as company contacts and favourites pass it.
     */
    fun updateEmployeeData(phoneNumbersJson: String?) {
        val gson = Gson()
        val sourceType = object : TypeToken<List<ContactNumber>>() {}.type
        employeeNumbersAndEmail.clear()
        emailList.clear()
        employeeNumbers.clear()

        if (!phoneNumbersJson.isNullOrEmpty()) {
            try {
                val parsed = runCatching { JsonParser.parseString(phoneNumbersJson) }
                    .getOrElse { JsonPrimitive(phoneNumbersJson) }
                when {
                    // A JSON object, or the JSON literal null, matches neither branch and leaves
                    // all three lists empty.
                    parsed.isJsonArray -> {
                        val list: List<ContactNumber> = gson.fromJson(parsed, sourceType)
                        employeeNumbersAndEmail.addAll(list)
                    }
                    parsed.isJsonPrimitive -> {
                        employeeNumbersAndEmail.add(ContactNumber(parsed.asString))
                    }
                    else -> {}
                }

                // Each entry whose number passes the email check goes to emailList, and every
                // other non-null number goes to employeeNumbers. employeeNumbersAndEmail keeps
                // both kinds for the label and extension lookups below.
                employeeNumbersAndEmail.forEach {
                    if (Strings.isEmailValid(it.number)) {
                        it.number?.let { number -> emailList.add(number) }
                    } else {
                        it.number?.let { number -> employeeNumbers.add(number) }
                    }
                }

            } catch (e: Exception) {
                Log.e("PHONE_JSON_ERROR", "Invalid format", e)
            }
        }
    }

    /**
     * A JSON array of strings replaces emailList. The JSON literal null yields no array and leaves
     * the list as it was, while an empty or null string clears it.
     */
    fun updateLocalContactEmails(emailsJson: String?) {
        val gson = Gson()
        if (!emailsJson.isNullOrEmpty()) {
            val email = gson.fromJson(emailsJson, Array<String>::class.java)
            email?.asList()?.let {
                emailList.clear()
                emailList.addAll(it)
            }
        } else {
            emailList.clear()
            Log.i(TAG, "emailsJson was null or empty")
        }
    }

    val isPermissionGranted = mutableStateOf(false)
    /**
     * Runs only when isPermissionGranted is set and the display name looks like a phone number. It
     * then swaps in the local contact name for that number and keeps the current name when the
     * lookup returns nothing.
     */
    fun refreshDisplayName(context: Context) {
        if (isPermissionGranted.value && Strings.isPhoneNumber(displayName.value)) {
            val contactName = LocalContactsProvider.getContactName(
                context,
                displayName.value
            )
            if (!contactName.isNullOrEmpty()) {
                displayName.value = LocalContactsProvider.getContactName(
                    context,
                    displayName.value
                )
            }
        }
    }
    /**
     * Maps call state codes to display text. FORWARDED shares the not-accepted text, and any
     * unlisted code shows the unknown text.
     */
    fun resolveCallStateText(state: Int, context: Context): String {
        return if (state == RecentCallState.NOT_ACCEPTED.value) {
            context.getString(R.string.not_accepted)
        } else if (state == RecentCallState.ACCEPTED.value) {
            context.getString(R.string.accepted)
        } else if (state == RecentCallState.FORWARDED.value) {
            context.getString(R.string.not_accepted)
        } else if (state == RecentCallState.BUSY.value) {
            context.getString(R.string.busy)
        } else if (state == RecentCallState.FAILED.value) {
            context.getString(R.string.failed)
        } else if (state == RecentCallState.FORWARDED_TO_VOICEMAIL.value){
            context.getString(R.string.forward_to_vm)
        }else{
            context.getString(R.string.unknown)
        }
    }

    /**
     * Returns a throttle: a call runs at once if more than windowMs has passed since the last run,
     * and otherwise it is dropped rather than delayed. With the 500 ms default, calls at 0, 300
     * and 600 ms run the first and the third. Each returned function keeps its own lastTriggerMs,
     * which starts at 0 so the first call runs.
     */
    fun <T> debounce(windowMs: Long = 500, block: (T) -> Unit) : (T) -> Unit {
        var lastTriggerMs = 0L
        return { value ->
            val currentTimeMs = System.currentTimeMillis()
            if (currentTimeMs - lastTriggerMs > windowMs) {
                lastTriggerMs = currentTimeMs
                block(value)
            }
        }
    }

    /**
     * Unknown labels fall back to Personal, the same result as private.
     */
    fun getDialogType(label: String): DialogType {
      return when (label) {
            "mobile_private" -> DialogType.MobileHome
            "mobile_work" -> DialogType.MobileOffice
            "fix_work" -> DialogType.Office
            "private" -> DialogType.Personal
            "work" -> DialogType.Work
            "fix_private" -> DialogType.Home
            else ->   DialogType.Personal
        }
    }

    /**
     * Only phonebook and unknown contacts match by number, against localPhoneNumberList with all
     * whitespace removed on both sides. Other contact types match recent items by display name
     * alone. A null number is compared as an empty string.
     */
    private fun isCallHistoryNumber(number: String?): Boolean {
        if (isUnknown==true || isPhonebookContact==true) {
            return localPhoneNumberList.any {
                PhoneNumberHelper.areNumbersMatching(
                    it.number.orEmpty().replace("\\s".toRegex(), ""),
                    number?.replace("\\s".toRegex(), "") ?: ""
                )
            }
        }
        return false
    }

        /**
         * Looks up the first entry whose number equals the argument exactly. Type 0 gives the
         * office label, type 1 gives the extension label, and a missing entry or any other type
         * gives the generic phone number label.
         */
        fun getEmployeeNumLabel(phoneNumber: String): Int {

            val employeeNum = employeeNumbersAndEmail.find { it.number == phoneNumber }
            if (employeeNum?.type != null && employeeNum.type == 0) {
                return R.string.coligo_phone_number_office
            }
            if (employeeNum?.type != null && employeeNum.type == 1) {
                return R.string.phone_number_extension
            }
            return R.string.phone_number
        }

    /**
     * Prefers an entry of type 1, then type 0, then the extension LiveData, and returns an empty
     * string when none has a value.
     */
    fun getEmployeeExtension(): String {
        val extensionNumber = employeeNumbersAndEmail.find { it.type == 1 }
        val number = employeeNumbersAndEmail.find { it.type == 0 }

        extensionNumber?.number?.let { return it }
        number?.number?.let { return it }

        return extension.value.orEmpty()
    }

        /**
         * Phonebook and unknown contacts dial their first local number, roster and company
         * contacts use the raw localPhoneNumbers string, and everyone else gets the employee
         * extension. The flags are checked in that order, so a contact flagged both ways takes the
         * first branch.
         */
        fun getNumberToCall():String {
            return if (isPhonebookContact==true || isUnknown==true) {
                localPhoneNumberList.firstOrNull()?.number.orEmpty()
            } else if (isRosterUser==true || isCompanyContact==true) {
                localPhoneNumbers.orEmpty()
            }else{
                getEmployeeExtension()
            }
        }

    /**
     * Switches to the main dispatcher straight away and waits for the delete response without
     * checking its status. It then reloads the recent list, so the item disappears only if the
     * server removed it. Failures are logged and leave the list unchanged.
     */
    fun deleteVoiceMessage(item: VoiceMessageItem, context: Context) {
        viewModelScope.launch(Dispatchers.Default) {
            withContext(Dispatchers.Main)  {
                try {
                    val token =
                        SessionManager(App.appContext).getAccessToken() ?: return@withContext
                    if (SwyxLoginManager.restConnector == null) return@withContext

                    SwyxLoginManager.restConnector!!.deleteVoiceMessage(token, item.item.callId)?.awaitResponse()

                    Log.d(TAG, "item deleted " + item + " ")
                    fetchRecentCallList(context)
                } catch (e: Exception) {
                    e.message?.let { Log.d(TAG, it) }
                }
            }
        }
    }

        /**
         * The phonebook name is used only when callingName is empty. If that name is also missing
         * or empty, the canonical number is returned, so an entry with no names shows its number.
         */
        fun resolveVoiceMessageName(recent: VoiceMessageItem): String {
            val dto = recent.item
            val callingName = dto.callingName

            return (dto.phoneBookContact?.takeIf { callingName.isEmpty() }?.displayName?:callingName).ifEmpty { dto.callingNumberCanonical }
        }

        /**
         * Passes all thirteen strings by position to the generated directions call, so their order
         * must match that call's parameters; swapping two of them still compiles but fills the
         * wrong fields.
         */
        fun navigateToCallDetails(from: String,
        fromNumber : String,
        to : String,
        toNumber : String,
        connectedParty : String,
        date : String,
        startTime : String,
        endTime : String,
        direction : String,
        state : String,
        forwardedTo : String,
        queueOrGroup:String,
        duration: String,
            navigationController: NavController){
            val action = SwyxContactDetailsFragmentDirections.actionFragmentContactDetailsToFragmentCallDetails(
                from,
                fromNumber,
                to,
                toNumber,
                connectedParty,
                date,
                startTime,
                endTime,
                direction,
                state,
                forwardedTo,
                queueOrGroup,
                duration
            )
            navigationController.navigate(action)

        }


}
