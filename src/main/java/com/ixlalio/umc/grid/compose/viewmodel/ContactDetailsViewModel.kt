/*
 * Holds the state that a contact details screen reads: name, extension, avatar, job title, phone
 * and email lists, presence and favourite flag, and which kind of contact is shown. Callers push
 * data in through the update and create methods, which parse JSON arrays with Gson into Compose
 * snapshot lists. The screen then reads that state and calls actions such as
 * handleFavouritesClicked, getNumberToCall, isChatAvailableForUser and navigateToCallDetails. The
 * isRosterUser, isUserLocalContact and isPhonebookContact flags choose which favourites backend is
 * used and whether chat is offered, so they should be set before those actions run. The same
 * applies to getProfileDataFromSettings, which must run before isMe.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.content.Context
import android.util.Log
import android.util.Patterns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.IConnectionManager
import com.galvevik.vera.grid.helper.UriHelper
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.phonebook.local.LocalContactPhone
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.grid.reach.ReachOverridesModel
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.ui.fragments.ColigoContactFragment
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallDirection
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragmentDirections
import com.ixlalio.umc.utils.Strings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ContactDetailsViewModel : ViewModel() {
    companion object {
        private const val TAG = "ContactDetailsViewModel"
        const val incoming = "incoming"
        const val outgoing = "outgoing"
        const val missed = "missed"
    }

    /**
     * Starts with a default ReachOverridesModel so collectors always have a value, and
     * setSelectedCallerID replaces it as a whole.
     */
    private val _selectedCallerID = MutableStateFlow(ReachOverridesModel())
    val selectedCallerID: StateFlow<ReachOverridesModel> = _selectedCallerID.asStateFlow()

    fun setSelectedCallerID(selected: ReachOverridesModel) {
        _selectedCallerID.value = selected
    }

    /**
     * Written with postValue in updateAvatar, so it may be set from any thread. The new value
     * lands on the main thread later, so a read right after the update can still see the old
     * avatar.
     */
    private val _avatar = MutableLiveData("")
    private val _extension = mutableStateOf("")
    private val _displayName = MutableStateFlow("")
    private val _jobTitle = mutableStateOf("")
    private val localContacts: List<PhonebookContact> = mutableListOf()
    val rosterUser = MutableLiveData(RosterUser())
    var isFavourite = mutableStateOf(false)
    val jobTitle = _jobTitle
    val extension = _extension
    /**
     * Exposes the same MutableStateFlow as _displayName, so writes through displayName.value, as
     * refreshDisplayName makes, reach the same flow as updateDisplayName.
     */
    var displayName = _displayName
    val avatar: LiveData<String> = _avatar
    var companyName = mutableStateOf("")
    var phone: String? = null
    var email: String? = null
    var phoneNumberList = mutableStateListOf<PhoneNumber>()
    var emailList: SnapshotStateList<Email> = mutableStateListOf()
    var userId: String? = null
    var rosterUserIdentity: String? = null
    var localContactId: Long? = null
    /**
     * These flags are nullable and are compared with == true or == false, so null counts as
     * neither state. For example, a null isUserLocalContact makes the phonebook branch of
     * handleFavouritesClicked unreachable.
     */
    var isPhonebookContact: Boolean? = false
    var isUserLocalContact: Boolean? = false
    var isRosterUser: Boolean? = false
    var remoteId: String? = null

    var recentName: String? = null
    var recentNumber: String? = null
    var displayRecents= MutableLiveData(false)
    val previouslyOpenedVoicemailItemIndex = MutableLiveData<Int?>(-1)

    var userProfileExtension: String = String()
    var userProfileDisplayName: String = String()

    /**
     * A null argument becomes the text "null", since toString on a null receiver yields that
     * string. updateJobTitle maps null to an empty string instead.
     */
    fun updateExtension(newExtension: String?) {
        _extension.value = newExtension.toString()
    }

    fun updateDisplayName(newDisplayName: String?) {
        _displayName.value = newDisplayName.toString()
    }

    /**
     * Acts only with permission granted and when the current name looks like a phone number. It
     * then asks the local contacts for a name for that number and replaces the display name only
     * if the lookup gives a non-empty result.
     */
    fun refreshDisplayName(context: Context) {
        if(isPermissionGranted.value) {
            if (Strings.isPhoneNumber(displayName.value)) {
                if (LocalContactsProvider.getContactName(context,displayName.value)?.isNotEmpty() == true) {
                    displayName.value = LocalContactsProvider.getContactName(context,displayName.value)
                }
            }
        }
    }

    fun updateAvatar(newAvatar: String?) {
        this._avatar.postValue(newAvatar)
    }

    fun updateJobTitle(newJobTitle: String?) {
        _jobTitle.value = newJobTitle ?: ""
    }

    /**
     * Expects a JSON array of PhoneNumber objects. The list is cleared only after fromJson
     * returns, so a parse exception leaves the old numbers in place, while null or an empty string
     * clears the list.
     */
    fun updatePhoneNumbers(phoneNumbersJson: String?) {
        val gson = Gson()
        val type = object : TypeToken<List<PhoneNumber>>() {}.type

        if (!phoneNumbersJson.isNullOrEmpty()) {
            val phoneNumbers: List<PhoneNumber> = gson.fromJson(phoneNumbersJson, type)
            phoneNumberList.clear()
            phoneNumberList.addAll(phoneNumbers)
        } else {
            phoneNumberList.clear()
            Log.i(TAG, "phoneNumbersJson was null or empty")
        }
    }


    /**
     * Same flow as updatePhoneNumbers, but for Email objects; a failed parse keeps the previous
     * emails.
     */
    fun updateEmails(emailsJson: String?) {
        val gson = Gson()
        val type = object : TypeToken<List<Email>>() {}.type

        if (!emailsJson.isNullOrEmpty()) {
            val emails: List<Email> = gson.fromJson(emailsJson, type)
            emailList.clear()
            emailList.addAll(emails)
        } else {
            emailList.clear()
            Log.i(TAG, "emailsJson was null or empty")
        }
    }


    /**
     * Clears the list first, so null input leaves it empty. Each entry is a string map:
     * {"number":"030123","contact_number_type":"mobile_work"} becomes
     * PhoneNumber(getE164Number("030123", …), "mobile_work"). A missing number becomes "", which
     * lacks the "+" and so is also passed to the converter.
     */
    fun createAndUpdatePhoneNumbersList(phoneNumbersString: String?, context: Context) {
        phoneNumberList.clear()
        if (!phoneNumbersString.isNullOrEmpty()) {
            val phoneNumberListFromString: List<Map<String, String>> =
                Gson().fromJson(phoneNumbersString, object : TypeToken<List<Map<String, String>>>() {}.type)
            val phoneNumbers = phoneNumberListFromString.map {
                var number = it["number"] ?: ""
                val isE164Format = number.startsWith("+")
                if(!isE164Format){
                    // The third argument is always true here, because this branch runs only when
                    // the number lacks a leading "+".
                    number = PhonebookUtils.getE164Number(number,context,!isE164Format)
                }
                // Accepts both key spellings. "contactNumberType" is the key Gson writes for
                // LocalContactPhoneWrapper in wrapLocalContactPhones.
                val contactType = it["contactNumberType"] ?: it["contact_number_type"] ?: ""
                PhoneNumber(number, contactType)

            }
            phoneNumberList.addAll(phoneNumbers)
        } else {
            Log.i(TAG, "phoneNumbersString was null or empty")
        }
    }

    /**
     * Parses a JSON array of plain strings and gives every address the same label. ["a@x","b@y"]
     * with "work" yields two Email entries labelled "work".
     */
    fun createAndUpdateEmailsList(emailsString: String?,emailLabel:String) {
        emailList.clear()
        if (!emailsString.isNullOrEmpty()) {
            val emailListFromString: List<String> = Gson().fromJson(emailsString, object : TypeToken<List<String>>() {}.type)
            emailList.addAll(emailListFromString.map { Email(it,emailLabel) })
        }
    }


    /**
     * Reads isFavourite to pick the direction but does not flip it. handleFavouritesClicked flips
     * the flag after this call, so the toggle must run before the flip.
     */
    internal fun toggleFavouriteRosterUser(userId: String?, context: Context) {
        if (isFavourite.value) {
            GridProvider.INSTANCE.obtain(context).rosterManager.removeFavoriteMember(userId)
        } else {
            GridProvider.INSTANCE.obtain(context).rosterManager.addFavoriteMember(userId)
        }
    }

    /**
     * Same contract as toggleFavouriteRosterUser, but sent to the phonebook manager.
     */
    internal fun toggleFavouritePhonebookContact(userId: String?, context: Context) {
        if (isFavourite.value) {
            GridProvider.INSTANCE.obtain(context).phonebookManager.removeFavoriteMember(userId)
        } else {
            GridProvider.INSTANCE.obtain(context).phonebookManager.addFavoriteMember(userId)
        }
    }

    /** Returns false when the provider refused the toggle. */
    internal fun toggleFavouriteLocalContact(userId: Long?): Boolean {
        // Only IllegalStateException is turned into false. A null id skips the provider and still
        // returns true. The callback only logs, so the caller flips isFavourite itself.
        try {
            userId?.toLong()?.let {
                LocalContactsProvider.INSTANCE.get().toggleFavorite(it) { id: Long, isFav: Boolean ->
                    Log.v(
                        ColigoContactFragment.TAG,
                        String.format("Local contacts favorite: %s -> %s", id, isFav)
                    )
                }
            }
        } catch (e: IllegalStateException) {
            Log.e(ColigoContactFragment.TAG, e.message, e)
            return false
        }
        return true
    }

    /**
     * Converts a LocalContact into a PhonebookContact. The ID is a fresh random UUID on every
     * call, so converting the same contact twice gives different IDs, and the local id is kept
     * separately under LOCAL_CONTACT_ID.
     */
    private fun initLocalContact(contact: LocalContact): PhonebookContact {
        val phoneBookContact = PhonebookContact()

        val fields: MutableMap<String, String> = HashMap()
        fields[PhonebookContact.ID] = "" + UUID.randomUUID().toString()
        fields[LocalContact.LOCAL_CONTACT_ID] = contact.id.toString()

        val data: MutableMap<String, String?> = HashMap()

        // The whole local name goes into the first name and the last name is left empty.
        data[PhonebookContact.DATA_FIRST_NAME] = contact.name
        data[PhonebookContact.DATA_LAST_NAME] = ""

        // The avatar string is stored under both AVATAR and DATA. Both keys are absent when the
        // contact has no avatar.
        contact.avatarString?.let {
            data[PhonebookContact.AVATAR] = it
            data[PhonebookContact.DATA] = it
        }

        if (contact.phones.isNotEmpty()) {
            val phonesData = wrapLocalContactPhones(contact.phones)
            data[PhonebookContact.DATA_NUMBERS] = phonesData
        }

        if (contact.emails.isNotEmpty()) {
            for (email in contact.emails) {
                phoneBookContact.appendices.addEmail(email)
            }
        }

        // Fields and data are attached only after the emails have been appended.
        phoneBookContact.fields = fields
        phoneBookContact.setData(data)

        return phoneBookContact
    }

    /**
     * Exists so that Gson writes each phone as {"number":…, "contactNumberType":…}, the shape
     * createAndUpdatePhoneNumbersList reads back.
     */
    private class LocalContactPhoneWrapper(var number: String, var contactNumberType: String)

    private fun wrapLocalContactPhones(phonesList: List<LocalContactPhone>): String {
        val contacts = ArrayList<LocalContactPhoneWrapper>()
        for (phone in phonesList) {
            contacts.add(LocalContactPhoneWrapper(phone.phone, phone.type))
        }
        return Gson().toJson(contacts)
    }

    private val _phonebookUsers = mutableStateListOf<PhonebookContact>()
    val phonebookContacts = _phonebookUsers
    private var phonebookGrouped: PhonebookGrouped? = null

    /**
     * Keeps a reference to the grouped phonebook and replaces the visible list with its contacts.
     * Null entries are dropped, so the list can be shorter than phonebook.contacts.
     */
    fun setPhonebookGrouped(phonebook: PhonebookGrouped) {
        phonebookGrouped = phonebook

        val sourceList =
            phonebook.contacts.filterNotNull()

        _phonebookUsers.clear()
        _phonebookUsers.addAll(sourceList)
    }

    /**
     * Drops calls rather than delaying them. With windowMs 500, calls at t=1000, 1300 and 1600
     * give 1000 (runs), 1300 (300 ≤ 500, dropped) and 1600 (600 > 500, runs). The check is strict,
     * so a call exactly 500 ms later is also dropped. The first call always runs, because last
     * starts at 0.
     */
    fun <T> debounce(
        windowMs: Long = 500L,
        block: (T) -> Unit
    ): (T) -> Unit {      // debounce l√§uft pro Funktionsaufruf
        var last = 0L
        return { arg ->
            val now = System.currentTimeMillis()
            if (now - last > windowMs) {
                last = now
                block(arg)
            }
        }
    }

    /**
     * Carries no meaning in its value. updateData flips it, so collectors react to the change
     * itself.
     */
    val presenceStatusChanged = MutableStateFlow(false)
    /**
     * Gates refreshDisplayName; while false, numeric display names stay unchanged.
     */
    val isPermissionGranted = mutableStateOf(false)

    /**
     * Checks roster first, then local contact, then phonebook. The phonebook branch needs
     * isUserLocalContact to be exactly false. Roster and phonebook toggles run on IO and flip
     * isFavourite unconditionally, while the local branch switches to Main and flips only when
     * toggleFavouriteLocalContact returns true.
     */
    fun handleFavouritesClicked(context:Context) {
        if (isRosterUser == true) {
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    toggleFavouriteRosterUser(userId, context)
                    isFavourite.value = !isFavourite.value
                }
            }
        } else if (isUserLocalContact == true) {
            viewModelScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    if (toggleFavouriteLocalContact(localContactId)) isFavourite.value = !isFavourite.value
                }
            }
        } else if (isPhonebookContact == true && isUserLocalContact == false) {
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    toggleFavouritePhonebookContact(userId, context)
                    isFavourite.value = !isFavourite.value
                }
            }
        } else {
            Log.w(TAG, "User was neither PhonebookContact nor RosterUser!")
        }
    }

    /**
     * Matches the label against each DialogType label. "mobile_work" gives MobileOffice, and any
     * unknown label such as "fax" falls back to Personal.
     */
    fun getDialogType(label: String): DialogType {
        return when (label) {
            DialogType.MobileHome.label -> DialogType.MobileHome
            DialogType.MobileOffice.label -> DialogType.MobileOffice
            DialogType.Office.label -> DialogType.Office
            DialogType.Personal.label -> DialogType.Personal
            DialogType.Work.label -> DialogType.Work
            DialogType.Home.label -> DialogType.Home
            else -> {
                DialogType.Personal
            }
        }
    }

    /**
     * Copies the roster into a LinkedHashSet, which keeps roster order and drops duplicates. It
     * returns the first user whose EXTENSION field equals the argument exactly, or null when there
     * is no roster or no match.
     */
    fun getRosterByExtension(extension: String): RosterUser? {
        val roster = RosterProvider.INSTANCE.obtain()
        val users = LinkedHashSet<RosterUser>()
        if (roster != null) {
            users.addAll(roster.users)
        }

        for (user in users) {
            val id = user.getFieldValue(RosterUser.EXTENSION)
            if (id == extension) {
                return user
            }
        }
        return null
    }

    /**
     * When userSettings is null, the previous profile values stay as they were; both start as
     * empty strings.
     */
    fun getProfileDataFromSettings(grid: Grid) {
        val connectionManager: IConnectionManager = grid.connectionManager
        val settings = connectionManager.userSettings

        if (settings != null) {
            userProfileExtension = settings.getValue(RosterUser.EXTENSION).toString()
            userProfileDisplayName = settings.getValue(RosterUser.DISPLAY_NAME).toString()
        }
    }

    fun isMe(extension: String): Boolean {
        // This is an exact match, so "12" does not match a profile extension of "1234". An empty
        // extension never matches.
        return extension.isNotEmpty() && userProfileExtension == extension
    }

    /**
     * Refreshes only the avatar and job title, not rosterUser. Flipping presenceStatusChanged
     * makes observers read presence again.
     */
    fun updateData(user: RosterUser) {
        updateAvatar(user.getFieldValue(RosterUser.AVATAR))
        updateJobTitle(user.getFieldValue(RosterUser.JOB_TITLE))
        presenceStatusChanged.value = !presenceStatusChanged.value
    }

    /**
     * label is the key that getDialogType matches, and stringResourceId is resolved through
     * getString. The entries cover both phone number kinds and email kinds.
     */
    enum class DialogType(
        private val stringResourceId: Int,
        val label: String

    ) {
        Home(
            com.galvevik.vera.R.string.phone_number_home,
            "fix_private"
        ),
        Office(
            com.galvevik.vera.R.string.coligo_phone_number_office,
            "fix_work"
        ),
        MobileHome(
            com.galvevik.vera.R.string.coligo_phone_number_mobile_home,
            "mobile_private"
        ),
        MobileOffice(
            com.galvevik.vera.R.string.coligo_phone_number_mobile_office,
            "mobile_work"
        ),
        Personal(
            com.galvevik.vera.R.string.coligo_personal_email,
            "private"
        ),
        Work(
            com.galvevik.vera.R.string.coligo_work_email,
            "work"
        );

        fun getString(context: Context): String {
            return context.getString(stringResourceId)
        }


    }


    /**
     * Priority is extension (parsed from its URI form), then the first phone number if it is
     * non-empty, then a display name that matches Patterns.PHONE. For example, an empty extension
     * with list [PhoneNumber("+4930123", …)] returns "+4930123".
     */
    fun getNumberToCall(): String? {
        if (extension.value.isNotEmpty()) return UriHelper.parseNumberFromUri(extension.value)
        else if (phoneNumberList.isNotEmpty() && !phoneNumberList.firstOrNull()?.number.isNullOrEmpty()) return phoneNumberList.firstOrNull()?.number
        else if (Patterns.PHONE.matcher(displayName.value).matches()) {
            return displayName.value
        }
        // Reached only when the extension is empty, so this parses the empty extension.
        return (UriHelper.parseNumberFromUri(extension.value))
    }

    fun isChatAvailableForUser(anonymousLabel:String): Boolean {
        // Chat needs a roster user whose isPhonebookContact is exactly false (null blocks it). The
        // number to call must also be non-empty and differ from anonymousLabel; getNumberToCall is
        // evaluated twice for this.
        return isRosterUser == true && isPhonebookContact == false && !getNumberToCall().isNullOrEmpty() && !getNumberToCall().equals(anonymousLabel)
    }

    /**
     * Composable because it reads AppTheme.colors. A null rosterUser value or an unknown presence
     * string gives Color.Transparent.
     */
    @Composable
    fun getContactPresenceColor(): Color {
        return when (rosterUser.value?.presence) {
            "offline" -> AppTheme.colors.neutral.color100s.value.toColor()
            "online" -> AppTheme.colors.system.colorSuccess.main.value.toColor()
            "on-device" -> AppTheme.colors.system.colorInfo.cobalt.main.value.toColor()
            "away" -> AppTheme.colors.system.colorInfo.yellow.main.value.toColor()
            "busy" -> AppTheme.colors.system.colorError.main.value.toColor()
            else -> Color.Transparent
        }
    }

    fun resolveCallStateText(
        direction: CallDirection,
        isAnswered: Boolean,
        context: Context
    ): String {

        // Only OUTGOING depends on isAnswered; INCOMING always reads as accepted. The when is an
        // exhaustive expression over the enum, so a new CallDirection value will not compile until
        // it gets a branch here.
        return when (direction) {

            CallDirection.VOICEMAIL ->
                context.getString(com.galvevik.vera.R.string.forward_to_vm)

            CallDirection.MISSED ->
                context.getString(com.galvevik.vera.R.string.not_accepted)

            CallDirection.OUTGOING ->
                if (isAnswered)
                    context.getString(com.galvevik.vera.R.string.accepted)
                else
                    context.getString(com.galvevik.vera.R.string.failed)

            CallDirection.INCOMING ->
                context.getString(com.galvevik.vera.R.string.accepted)

            CallDirection.UNKNOWN ->
                context.getString(com.galvevik.vera.R.string.unknown)
        }
    }

    fun navigateToCallDetails(
        from: String,
        fromNumber:String,
        to: String,
        toNumber:String,
        connectedParty: String,
        date: String,
        startTime: String,
        endTime: String,
        direction: String,
        state: String,
        forwardedTo: String,
        queueOrGroup: String,
        duration: String,
        navigationController: NavController,
    ) {
        // The thirteen strings are passed by position, so their order must match the parameter
        // order of actionFragmentContactDetailsToFragmentCallDetails. Swapping two of them, such
        // as startTime and endTime, compiles but shows the wrong values.
        navigationController.navigate(
            SwyxContactDetailsFragmentDirections.actionFragmentContactDetailsToFragmentCallDetails(
                from,fromNumber,to,toNumber,connectedParty,date,startTime,endTime,direction,state,forwardedTo,queueOrGroup,duration
            )
        )

    }
}
