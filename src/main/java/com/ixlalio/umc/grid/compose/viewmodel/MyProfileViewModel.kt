/*
 * Holds the profile tab's state as LiveData, StateFlow and Compose snapshot values that the
 * screens observe. On creation it reads the cached profile from the app database on the IO
 * dispatcher and passes it to updateProfileData on the main thread. Later,
 * getProfileDataFromSettings overwrites name, job title, extension and avatar from the grid
 * settings and writes the whole profile back to the cache. The edit screen works on temp copies of
 * the email and phone lists, each with parallel error and validity lists kept index by index.
 * updateTempLists has to run before editing, and isProfileDataChanged compares the temp lists with
 * the stored ones to decide whether saving is allowed.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.avatar.AvatarProvider
import com.galvevik.vera.grid.model.alerter.AlerterCall
import com.galvevik.vera.grid.model.alerter.AlerterDevice
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.reach.ReachForwardModel
import com.galvevik.vera.grid.reach.ReachOverridesModel
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.settings.SettingsState
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.google.gson.Gson
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.data.local.db.AppDatabase
import com.ixlalio.umc.grid.compose.data.local.entity.ProfileEntity
import com.ixlalio.umc.grid.compose.data.repository.ProfileRepository
import com.ixlalio.umc.grid.compose.utils.PresenceType
import com.ixlalio.umc.utils.NetworkState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State of the profile tab of the grid build and its edit screen: the user's own data from the grid
 * settings and profile (cached in the app database), presence and reach status, devices, queues,
 * caller ID and forwards.
 */
class MyProfileViewModel(app: Application) : AndroidViewModel(app) {

    /** The labels of phone numbers and emails, as the profile stores them. */
    enum class DialogType(private val stringResourceId: Int, val label: String) {
        /**
         * Each entry pairs a display string resource with the label key the profile stores, so
         * findByLabel can map a stored label back to its entry.
         */
        Home(R.string.phone_number_home, Profile.FIX_PRIVATE),
        Office(R.string.coligo_phone_number_office, Profile.FIX_WORK),
        MobileHome(R.string.coligo_phone_number_mobile_home, Profile.MOBILE_PRIVATE),
        MobileOffice(R.string.coligo_phone_number_mobile_office, Profile.MOBILE_WORK),
        Personal(R.string.coligo_personal_email, Profile.EMAIL_PRIVATE),
        Work(R.string.coligo_work_email, Profile.EMAIL_WORK);

        /**
         * Resolves the text from the given context's resources; only label, never this text, goes
         * into the stored lists.
         */
        fun getString(context: Context): String = context.getString(stringResourceId)
    }

    /** Adding a field on the edit screen; type lists the labels it offers, the first one preset. */
    enum class ActionType(vararg val type: DialogType) {
        /**
         * ADD_PHONE presets MobileOffice and ADD_EMAIL presets Work, so reordering the entries
         * changes the default label of new fields.
         */
        ADD_PHONE(DialogType.MobileOffice, DialogType.MobileHome, DialogType.Office, DialogType.Home),
        ADD_EMAIL(DialogType.Work, DialogType.Personal),
    }

    /**
     * Read through getApplication on each access, so the view model holds only the application
     * context and never a screen's.
     */
    private val context: Context
        get() = getApplication<Application>().applicationContext
    /**
     * Lazy, so the database is opened on first use; both uses in this class run inside IO
     * coroutines.
     */
    private val repository by lazy { ProfileRepository(AppDatabase.getInstance(context)) }

    var networkState = MutableStateFlow(NetworkState.NETWORK_CONNECTED)

    // -- profile data --
    internal val _displayName = MutableLiveData<String?>()
    /**
     * Each mutable holder is exposed read-only, and internal lets code in the same module write it
     * directly.
     */
    val displayName: LiveData<String?> = _displayName
    internal val _jobTitle = MutableLiveData<String?>()
    val jobTitle: LiveData<String?> = _jobTitle
    internal val _extension = MutableLiveData<String?>()
    val extension: LiveData<String?> = _extension
    internal val _avatar = MutableLiveData<String?>()
    val avatar: LiveData<String?> = _avatar
    internal val _avtDownloadLink = MutableLiveData<String?>()
    val avtDownloadLink: LiveData<String?> = _avtDownloadLink
    internal val _callerID = MutableLiveData<String?>()
    val callerID: LiveData<String?> = _callerID
    internal val _reachOverrides = MutableLiveData<ReachOverridesModel?>()
    /**
     * Stays empty until getUserEmail reads it from preferences.
     */
    val userEmail = MutableStateFlow("")

    var profileInstance: Profile? = null
    var phone: String? = null
    var email: String? = null

    /**
     * The saved values: saveProfileToCache writes them and the change checks compare the temp
     * lists against them.
     */
    val emailList = mutableStateListOf<Email>()
    val phoneNumberList = mutableStateListOf<PhoneNumber>()
    /**
     * What the edit screen changes. The error and validity entries at index i belong to temp entry
     * i, and updateTempLists, the add methods and the remove methods keep the three lists the same
     * length.
     */
    val tempEmailList = mutableStateListOf<Email>()
    val tempPhoneNumberList = mutableStateListOf<PhoneNumber>()
    val emailErrors = mutableStateListOf<String>()
    val emailValidity = mutableStateListOf<Boolean>()
    val phoneErrors = mutableStateListOf<String>()
    val phoneValidity = mutableStateListOf<Boolean>()
    /**
     * The two list flags are set only by the check methods, while profileDataChanged also requires
     * every validity flag to be true.
     */
    var emailsChanged by mutableStateOf(false)
    var phoneNumbersChanged by mutableStateOf(false)
    var profileDataChanged by mutableStateOf(false)
    /**
     * Only setEditMode changes this from outside.
     */
    var inEditMode by mutableStateOf(false)
        private set
    var showChangeImageFragment by mutableStateOf(false)

    // -- presence and reach status --
    val returnToManualPresence = MutableLiveData(true)
    /**
     * The codes handled here are online, away, busy and offline; any other code maps to UNKNOWN in
     * applyPresenceVisualState and reads as available in refreshDisplayedStatus.
     */
    val myPresenceCode = MutableStateFlow("online")
    val myPresenceActivity = MutableStateFlow("")
    val myPresenceSubStatus = MutableStateFlow("")
    /**
     * A non-empty value makes refreshDisplayedStatus show the call text over everything else.
     */
    val myCallActivity = MutableStateFlow("")
    val presenceType = MutableStateFlow(PresenceType.ONLINE)
    val displayedStatus = MutableStateFlow("")
    val callList = MutableStateFlow<Map<String, AlerterCall>>(emptyMap())
    /**
     * A buffer of one lets tryEmit from non-suspending code hand a signal to a busy collector. A
     * second signal while that slot is full is not delivered, so collectors should treat an
     * emission as a refresh request, not as a count.
     */
    private val _refreshTrigger = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Emits on every presence change the user makes. */
    val refreshTrigger: SharedFlow<Unit> = _refreshTrigger.asSharedFlow()

    val availableStatuses = mutableStateListOf<String>()
    val activeStatus = MutableStateFlow("")
    val manualOverride = MutableStateFlow(false)
    val statusOverrideExpireTime = MutableStateFlow<String?>(null)

    // -- devices, linking, queues, forwards --
    val availableDeviceListOverride = mutableStateListOf<AlerterDevice>()
    val devicesOverride = mutableStateListOf<String>()
    /**
     * The three getters scan the device list on every read, matching type against the companion
     * constants, so they need no separate state.
     */
    val isDeskPhoneEnabled: Boolean get() = availableDeviceListOverride.any { it.type == DEVICE_FIXED }
    val isMobileEnabled: Boolean get() = availableDeviceListOverride.any { it.type == DEVICE_MOBILE }
    val isSoftPhoneEnabled: Boolean get() = availableDeviceListOverride.any { it.type == DEVICE_SOFTPHONE }
    var linkingAvailable by mutableStateOf(false)
    var linkedDeviceName by mutableStateOf<String?>(null)
    var connectionTypeAvailable by mutableStateOf(false)
    /**
     * Starts as voip-only until a caller sets another connection type.
     */
    var connectionType by mutableStateOf("voip-only")
    internal val _loadingQueueIds = MutableStateFlow<Set<String>>(emptySet())
    val forwards = mutableStateListOf<ReachForwardModel>()

    /**
     * A failed cache read or a missing cached row leaves every value at its default.
     */
    init {
        viewModelScope.launch(Dispatchers.IO) {
            val cached = runCatching { repository.getCachedProfile() }.getOrNull() ?: return@launch
            // Rebuilt from the stored value/label maps; a map without a label key, for example,
            // yields an Email whose label is empty.
            val emails = cached.emailsList.map { Email(it["value"].orEmpty(), it["label"].orEmpty()) }
            val phones = cached.phoneNumbersList.map { PhoneNumber(it["value"].orEmpty(), it["label"].orEmpty()) }
            // LiveData.setValue and snapshot state are written on the main thread, so the update
            // switches back there.
            withContext(Dispatchers.Main) { updateProfileData(this@MyProfileViewModel, cached, emails, phones) }
        }
    }

    fun setEditMode(enabled: Boolean) {
        inEditMode = enabled
    }

    /** Name, job title, extension and avatar from the grid user settings; the result is cached. */
    fun getProfileDataFromSettings(grid: Grid) {
        // Without user settings, nothing changes and nothing is cached.
        val settings: SettingsState = grid.connectionManager.userSettings ?: return
        val avatarId = settings.getValue(SettingsState.AVATAR)
        _displayName.value = settings.getValue(SettingsState.DISPLAY_NAME)
        _jobTitle.value = settings.getValue(RosterUser.JOB_TITLE)
        _extension.value = settings.getValue(SettingsState.EXTENSION)
        _avatar.value = avatarId
        // Null when AvatarProvider has no avatar instance.
        _avtDownloadLink.value = AvatarProvider.INSTANCE.getAvatar()?.getAvatarDownloadLink(avatarId)
        // The whole profile is written, so the email list, phone list and caller ID must already
        // hold the values to keep.
        saveProfileToCache()
    }

    private fun saveProfileToCache() {
        // The extension doubles as the row id; null fields are stored as empty strings, except
        // callerId, which stays nullable.
        val entity = ProfileEntity(
            id = _extension.value.orEmpty(),
            displayName = _displayName.value.orEmpty(),
            jobTitle = _jobTitle.value.orEmpty(),
            extension = _extension.value.orEmpty(),
            avatar = _avatar.value.orEmpty(),
            avtDownloadLink = _avtDownloadLink.value.orEmpty(),
            emailsList = emailList.map { hashMapOf("value" to it.email, "label" to it.label) },
            phoneNumbersList = phoneNumberList.map { hashMapOf("value" to it.number, "label" to it.label) },
            callerId = _callerID.value,
        )
        // The entity is built before launching, so later changes do not alter the saved row, and
        // runCatching swallows any repository exception.
        viewModelScope.launch(Dispatchers.IO) { runCatching { repository.saveProfileToCache(entity) } }
    }

    fun updateJobTitle(jobTitle: String?) {
        _jobTitle.value = jobTitle
    }

    fun getUserEmail(preferences: SharedPreferences) {
        // A missing key gives an empty string.
        userEmail.value = preferences.getString("user_email", "").orEmpty()
    }

    /** The profile keeps its emails as a JSON list of value and label. */
    fun updateEmails(json: String) {
        // Malformed JSON or a null parse result gives an empty list, which clears the stored
        // emails.
        val emails: List<Email> = runCatching { Gson().fromJson<List<Email>>(json, EmailsType().type) }.getOrNull().orEmpty()
        emailList.clear()
        emailList.addAll(emails)
    }

    fun updatePhoneNumbers(json: String) {
        val numbers: List<PhoneNumber> =
            runCatching { Gson().fromJson<List<PhoneNumber>>(json, PhoneNumbersType().type) }.getOrNull().orEmpty()
        phoneNumberList.clear()
        phoneNumberList.addAll(numbers)
    }

    /** The edit screen starts from copies of the stored lists. */
    fun updateTempLists() {
        tempEmailList.clear()
        tempEmailList.addAll(emailList)
        tempPhoneNumberList.clear()
        tempPhoneNumberList.addAll(phoneNumberList)
        // Every copied entry starts with no error and as valid, so the parallel lists line up with
        // the copies.
        emailErrors.clear(); emailErrors.addAll(tempEmailList.map { "" })
        emailValidity.clear(); emailValidity.addAll(tempEmailList.map { true })
        phoneErrors.clear(); phoneErrors.addAll(tempPhoneNumberList.map { "" })
        phoneValidity.clear(); phoneValidity.addAll(tempPhoneNumberList.map { true })
        // With unchanged copies this leaves profileDataChanged false.
        isProfileDataChanged()
    }

    fun addTempEmail(type: DialogType) {
        // A blank entry counts as a change at once; since its validity starts true, saving is
        // enabled until validation marks it invalid.
        tempEmailList.add(Email("", type.label))
        emailErrors.add("")
        emailValidity.add(true)
        isProfileDataChanged()
    }

    fun addTempPhoneNumber(type: DialogType) {
        tempPhoneNumberList.add(PhoneNumber("", type.label))
        phoneErrors.add("")
        phoneValidity.add(true)
        isProfileDataChanged()
    }

    fun updateEmail(index: Int, value: String, label: String) {
        // Out-of-range indexes are ignored, and unlike the updateTempEmail overloads this also
        // recomputes emailsChanged and profileDataChanged.
        if (index in tempEmailList.indices) tempEmailList[index] = Email(value, label)
        checkEmailAddressChanged()
    }

    fun updateTempEmail(index: Int, value: String) {
        // Changes only the temp entry; the flags stay as they are until checkEmailAddressChanged
        // or isProfileDataChanged runs.
        if (index in tempEmailList.indices) tempEmailList[index] = tempEmailList[index].copy(email = value)
    }

    fun updateTempEmail(index: Int, email: Email) {
        if (index in tempEmailList.indices) tempEmailList[index] = email
    }

    fun updatePhoneNumber(index: Int, value: String, label: String) {
        // Out-of-range indexes are ignored, and unlike the updateTempPhoneNumber overloads this
        // also recomputes the change flags.
        if (index in tempPhoneNumberList.indices) tempPhoneNumberList[index] = PhoneNumber(value, label)
        checkPhoneNumberChanged()
    }

    fun updateTempPhoneNumber(index: Int, value: String) {
        if (index in tempPhoneNumberList.indices) tempPhoneNumberList[index] = tempPhoneNumberList[index].copy(number = value)
    }

    fun updateTempPhoneNumber(index: Int, phoneNumber: PhoneNumber) {
        if (index in tempPhoneNumberList.indices) tempPhoneNumberList[index] = phoneNumber
    }

    fun updateEmailValidity(index: Int, valid: Boolean) {
        // Stored only; isProfileDataChanged reads the validity flags the next time it runs.
        if (index in emailValidity.indices) emailValidity[index] = valid
    }

    fun updateEmailError(index: Int, error: String) {
        if (index in emailErrors.indices) emailErrors[index] = error
    }

    fun updatePhoneValidity(index: Int, valid: Boolean) {
        if (index in phoneValidity.indices) phoneValidity[index] = valid
    }

    fun updatePhoneError(index: Int, error: String) {
        if (index in phoneErrors.indices) phoneErrors[index] = error
    }

    fun removeEmail(index: Int) {
        // The same index comes out of all three lists, so the later entries stay aligned.
        if (index in tempEmailList.indices) tempEmailList.removeAt(index)
        if (index in emailErrors.indices) emailErrors.removeAt(index)
        if (index in emailValidity.indices) emailValidity.removeAt(index)
    }

    fun removePhoneNumber(index: Int) {
        if (index in tempPhoneNumberList.indices) tempPhoneNumberList.removeAt(index)
        if (index in phoneErrors.indices) phoneErrors.removeAt(index)
        if (index in phoneValidity.indices) phoneValidity.removeAt(index)
    }

    fun checkEmailAddressChanged() {
        // Compared as list copies by element equality, so a reordered list also counts as changed.
        emailsChanged = tempEmailList.toList() != emailList.toList()
        isProfileDataChanged()
    }

    fun checkPhoneNumberChanged() {
        phoneNumbersChanged = tempPhoneNumberList.toList() != phoneNumberList.toList()
        isProfileDataChanged()
    }

    /** True when the edit screen holds changes that are all valid, so they can be saved. */
    fun isProfileDataChanged(): Boolean {
        val changed = tempEmailList.toList() != emailList.toList() || tempPhoneNumberList.toList() != phoneNumberList.toList()
        // Example: one email edited and marked invalid gives changed true but profileDataChanged
        // false; undoing the edit gives false regardless of validity.
        profileDataChanged = changed && emailValidity.all { it } && phoneValidity.all { it }
        return profileDataChanged
    }

    fun uploadAvatar(file: File?) {
        // A null file returns without uploading.
        file ?: return
        viewModelScope.launch(Dispatchers.IO) {
            GridProvider.INSTANCE.obtain(context).avatarManager.uploadAvatar(file)
        }
    }

    // -- presence --

    fun setCallList(calls: Map<String, AlerterCall>) {
        callList.value = calls
    }

    fun applyPresenceVisualState(presenceCode: String) {
        // For example, an empty code maps to UNKNOWN.
        presenceType.value = when (presenceCode) {
            "online" -> PresenceType.ONLINE
            "away" -> PresenceType.AWAY
            "busy" -> PresenceType.BUSY
            "offline" -> PresenceType.OFFLINE
            else -> PresenceType.UNKNOWN
        }
    }

    /** A running call is shown before the chosen presence. */
    fun refreshDisplayedStatus(context: Context) {
        // Priority is call, then activity text, then code; with a call running and presence away,
        // the call text is shown.
        displayedStatus.value = when {
            myCallActivity.value.isNotEmpty() -> context.getString(R.string.status_message_call)
            myPresenceActivity.value.isNotEmpty() -> myPresenceActivity.value
            else -> when (myPresenceCode.value) {
                "away" -> context.getString(R.string.coligo_presence_away)
                "busy" -> context.getString(R.string.coligo_presence_busy)
                "offline" -> context.getString(R.string.status_message_offline)
                else -> context.getString(R.string.coligo_presence_available)
            }
        }
    }

    fun savePresenceToDataStore(presenceCode: String) {
        // Stored under the public PRESENCE_CODE_KEY.
        DataStoreManager.putString(PRESENCE_CODE_KEY, presenceCode)
    }

    fun setUserPresenceChange() {
        // Non-suspending, so UI callbacks can call it directly; see the buffer note on
        // _refreshTrigger.
        _refreshTrigger.tryEmit(Unit)
    }

    /** The caller ID shown in the profile: hidden, the override, or the user's own extension. */
    fun getCallerId(overrides: ReachOverridesModel): String = when {
        // Suppression wins: with both suppression and an override number set, the anonymous text
        // is returned.
        overrides.callerIdSuppressedOverride -> context.getString(R.string.anonymous)
        overrides.callerIdOverride.isNotEmpty() -> overrides.callerIdOverride
        else -> _extension.value.orEmpty()
    }

    companion object {
        const val PRESENCE_CODE_KEY = "my_presence_code_key"
        /**
         * Matched against AlerterDevice.type by the isXEnabled getters.
         */
        private const val DEVICE_FIXED = "fixed"
        private const val DEVICE_MOBILE = "mobile"
        private const val DEVICE_SOFTPHONE = "softphone"
    }
}

/** The option whose label is the given one, if any. */
fun List<MyProfileViewModel.DialogType>.findByLabel(label: String): MyProfileViewModel.DialogType? =
    firstOrNull { it.label == label }
