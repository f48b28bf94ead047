/*
 * Holds the contact list screen's state. Roster data, phonebook data and device contacts arrive
 * through three loaders and are stored in separate Compose snapshot lists. The loaders, the two
 * update methods, queryUsers, clearFilters and checkSources all end in filterUsers, which rebuilds
 * filteredUsers on a background coroutine and publishes it on the main thread. The filter flags
 * live in Compose state and in ContactFiltersPrefs; filterUsers writes the flags back on each run,
 * while the per-source toggles are only read from prefs. A second group of methods tracks which
 * item's call menu is open and resolves a phone number to a contact name by searching the same
 * source lists.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.R
import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.PhonebookGroup
import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.phonebook.local.LocalContactPhone
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.roster.RosterGroup
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.RosterGrouped
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.grid.compose.ui.fragments.ColigoContactFragment
import com.ixlalio.umc.grid.compose.ui.theme.repository.LabelsRepository
import com.ixlalio.umc.helper.ContactFiltersPrefs
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umc.utils.NetworkState
import com.ixlalio.umc.utils.Strings
import com.ixlalio.umca.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Extends AndroidViewModel so getApplication() can supply a Context for the Shomi label, while the
 * sources text is built with App.appContext.
 */
class ContactListViewModel(app: Application) : AndroidViewModel(app) {

    // ═════════════════════════════════════════════════════════════════════
    // SOURCE DATA
    // Compose shows these through filteredUsers.
    // ═════════════════════════════════════════════════════════════════════

    internal val _roasterContacts = mutableStateListOf<RosterUser>()
    /**
     * Device contacts converted to PhonebookContact by initLocalContact. They are kept apart from
     * _phonebookUsers so the local source toggle and the last fallback of findContactName can
     * handle them separately.
     */
    private val _localContacts = mutableStateListOf<PhonebookContact>()

    // ═════════════════════════════════════════════════════════════════════
    // FILTERED RESULTS LIST
    // ═════════════════════════════════════════════════════════════════════

    internal val _filteredUsers = mutableStateListOf<PersistableModel>()
    /**
     * Same list object as _filteredUsers. Only filterUsers replaces its contents, clearing and
     * refilling it on the main thread.
     */
    val filteredUsers: SnapshotStateList<PersistableModel> = _filteredUsers
    /**
     * Roster non-user extensions after Unnamed and hidden entries are removed. filterUsers reads
     * it for groups and queues, and findContactName reads it for number lookups.
     */
    private val _nonUserExtension = mutableStateListOf<RosterNonUserExtension>()

    /**
     * Recomputed whenever _nonUserExtension changes. Yields the first entry for which
     * isShomiExtension() holds, or null when none does.
     */
    val shomiExtension: State<RosterNonUserExtension?> = derivedStateOf { _nonUserExtension.firstOrNull { it.isShomiExtension() } }

    // ═════════════════════════════════════════════════════════════════════
    // FILTER STATE
    // ═════════════════════════════════════════════════════════════════════

    var query by mutableStateOf("")
    /**
     * filterOnline and filterFavourites are restored from prefs in init, while filterSources is
     * set by checkSources and clearFilters. Assigning any of them does not refilter on its own;
     * filterUsers has to be called.
     */
    var filterOnline by mutableStateOf(false)
    var filterSources by mutableStateOf(false)
    var filterFavourites by mutableStateOf(false)

    // ═════════════════════════════════════════════════════════════════════
    // LOADING STATE
    // ═════════════════════════════════════════════════════════════════════

    private val _isLoading = mutableStateOf(true)
    /**
     * Starts true. Each of the three loaders sets it to false, so the first source to arrive ends
     * the loading state.
     */
    val isLoading: MutableState<Boolean> = _isLoading

    // ═════════════════════════════════════════════════════════════════════
    // SOURCES DIALOG TEXT
    // ═════════════════════════════════════════════════════════════════════

    var sourcesText by mutableStateOf("")

    // ═════════════════════════════════════════════════════════════════════
    // INTERNAL DEPENDENCIES
    // ═════════════════════════════════════════════════════════════════════

    private val prefs = ContactFiltersPrefs(app.applicationContext)

    /**
     * Id of the item whose call menu is open; an empty string means no menu is open.
     */
    private var callMenuShownItemId by mutableStateOf("")

    /**
     * Null until setRosterGrouped runs; while it is null, isFavourite for roster users returns
     * false.
     */
    private var rosterGrouped: RosterGrouped? = null

    /**
     * Phonebook contacts from setPhonebookGrouped. filterUsers splits them into shared and
     * personal by the type of group they belong to.
     */
    internal val _phonebookUsers = mutableStateListOf<PhonebookContact>()
    private var phonebookGrouped: PhonebookGrouped? = null

    /**
     * Index 0 holds the roster user id saved by saveSelectedRosterUserId, and index 1 holds the
     * phone number taken from the selected Profile. closeCallMenu resets both to empty strings.
     */
    private var selectedProfilePhoneNumbers: Array<String> = arrayOf("", "")
    var networkState = MutableStateFlow<NetworkState>(NetworkState.NETWORK_CONNECTED)

    // ═════════════════════════════════════════════════════════════════════
    // INIT
    // ═════════════════════════════════════════════════════════════════════

    init {
        // Only the online and favourites flags are restored here. The keys match those written by
        // filterUsers and clearFilters.
        filterOnline = prefs.getBoolean("contact_filter_online_key", false)
        filterFavourites = prefs.getBoolean("contact_filter_favourites_key", false)
        // filterSources is still false at this point, so getSourcesText appends nothing and this
        // yields an empty string.
        sourcesText = getSourcesText(App.appContext)
    }

    // ═════════════════════════════════════════════════════════════════════
    // UI INPUT SIDE
    // ═════════════════════════════════════════════════════════════════════

    var sourcesChipsVersion by mutableStateOf(0)
        /**
         * Only bumpSourcesChipsVersion changes it. The value carries no meaning beyond the fact
         * that it changed.
         */
        private set

    /**
     * Incremented after each published filter result. Because the value always differs, collectors
     * of contactVersionFlow see one new value per refresh even when the list contents are equal.
     */
    private val _contactVersionFlow = MutableStateFlow(0)
    @Suppress("unused")
    val contactVersionFlow: StateFlow<Int> = _contactVersionFlow.asStateFlow()

    fun bumpContactsVersion() {
        _contactVersionFlow.value += 1
    }

    // ═════════════════════════════════════════════════════════════════════
    // UI STATE FUNCTIONS
    // ═════════════════════════════════════════════════════════════════════

    fun bumpSourcesChipsVersion() { sourcesChipsVersion++ }

    fun setLoading(loading: Boolean) { _isLoading.value = loading }


    // ═════════════════════════════════════════════════════════════════════
    // LOADER SIDE WRITE PATH
    // Keep one canonical set of source lists and one path that filters them.
    // ═════════════════════════════════════════════════════════════════════

    fun setRosterGrouped(rosterGrouped: RosterGrouped) {
        // Kept for isFavourite, which scans its group collection on every call.
        this.rosterGrouped = rosterGrouped
        val validRosterContacts = rosterGrouped.getUsers()
            .filterNotNull()
        // Drops extensions whose display name is exactly Unnamed. The Shomi extension has its
        // display name overwritten in place with the localized label, so later name matching and
        // sorting use that label.
        val validExtensions = rosterGrouped.rosterNonUserExtension
            .filterNotNull()
            .filter { it.getFieldValue(RosterNonUserExtension.DISPLAY_NAME) != "Unnamed" }
            .onEach { extension ->
                if (extension.isShomiExtension()) {
                    extension.setValue(
                        RosterNonUserExtension.DISPLAY_NAME,
                        LabelsRepository.getShomiLabel(getApplication())
                    )
                }
            }

        // Hidden extensions are removed after the Shomi label is set, so hiding is decided on the
        // relabelled objects.
        val filteredEntries = removeHiddenSystemExtensions(validExtensions)
        // Sorted by display name in natural string order, which is case-sensitive: Zoe sorts
        // before adam.
        val sortedContacts = validRosterContacts
            .sortedBy { it.getFieldValue(RosterUser.DISPLAY_NAME) }

        // Both lists are replaced as a whole, so no entry from an earlier roster snapshot
        // survives.
        _roasterContacts.clear()
        _roasterContacts.addAll(sortedContacts)
        _nonUserExtension.clear()
        _nonUserExtension.addAll(filteredEntries)

        // Loading ends before filtering starts. The UI can therefore leave the loading state while
        // filteredUsers is still being rebuilt in the background.
        setLoading(false)
        filterUsers()
    }

    fun setPhonebookGrouped(phonebook: PhonebookGrouped) {
        phonebookGrouped = phonebook
        val validPhonebookContacts = phonebook.getContacts()
            .filterNotNull()
        // Null contacts were dropped above, and the previous phonebook list is fully replaced.
        _phonebookUsers.clear()
        _phonebookUsers.addAll(validPhonebookContacts)

        setLoading(false)
        filterUsers()
    }

    fun setLocalContacts(localContacts: List<LocalContact>) {
        applyLocalContacts(localContacts)
    }

    // ═════════════════════════════════════════════════════════════════════
    // FILTER PREDICATES
    // ═════════════════════════════════════════════════════════════════════

    fun isShomiPinned(): Boolean =
        DataStoreManager.getBooleanSync("SHOMI_ON_TOP_KEY", false)

    fun isAnyFilterSelected(): Boolean = prefs.isAnyFilterSelected()

    /**
     * Each call rebuilds every device contact with a fresh random ID, so the ID of a local contact
     * changes from one load to the next.
     */
    private fun applyLocalContacts(localContacts: List<LocalContact>) {
        val initializedContacts = localContacts.map { contact ->
            initLocalContact(contact)
        }

        _localContacts.clear()
        _localContacts.addAll(initializedContacts)

        setLoading(false)
        filterUsers()
    }

    /**
     * Builds a PhonebookContact whose fields hold a new UUID and the device contact id. Its data
     * map holds the name as first name, an empty last name, the company name, an optional avatar
     * and the phone list as JSON.
     */
    private fun initLocalContact(contact: LocalContact): PhonebookContact {
        val model = PhonebookContact()
        val appendices = HashMap<String, String>()
        val fields = HashMap<String, String>().apply {
            put(PhonebookContact.ID, UUID.randomUUID().toString())
            put(LocalContact.LOCAL_CONTACT_ID, contact.id.toString())
        }
        // data and appendices are the same map, so the DATA_NUMBERS entry added after this block
        // still ends up in setData.
        val data = appendices.apply {
            put(PhonebookContact.DATA_FIRST_NAME, contact.name)
            put(PhonebookContact.DATA_LAST_NAME, "")

            val base64Image = contact.getAvatarString()

            // The avatar string is stored under both AVATAR and DATA, and only when
            // getAvatarString returns non-null.
            base64Image?.let {
                put(PhonebookContact.AVATAR, base64Image)
                put(PhonebookContact.DATA, base64Image)
            }

            put(PhonebookContact.DATA_COMPANY_NAME, contact.companyName)
        }

        if (contact.phones.isNotEmpty()) {
            val wrappedPhonesJson = wrapLocalContactPhones(contact.phones)
            appendices[PhonebookContact.DATA_NUMBERS] = wrappedPhonesJson
        }
        if (contact.emails.isNotEmpty()) {
            // Emails go into model.appendices, which is separate from the data map built above.
            contact.emails.forEach { model.appendices.addEmail(it) }
        }
        model.fields = fields
        model.setData(data)

        return model
    }

    /**
     * Gson uses its property names as JSON keys, so each phone becomes an object with the keys
     * number and contactNumberType. findContactName later reads the number key back.
     */
    private class LocalContactPhoneWrapper(var number: String, var contactNumberType: String)

    /**
     * Phones 123 (mobile) and 456 (work) become
     * [{"number":"123","contactNumberType":"mobile"},{"number":"456","contactNumberType":"work"}].
     */
    private fun wrapLocalContactPhones(phonesList: List<LocalContactPhone>): String {

        val wrappedPhones = phonesList.map { phone ->
            LocalContactPhoneWrapper(phone.phone, phone.type)
        }

        return Gson().toJson(wrappedPhones)  // Convert the wrapped list to a JSON string
    }

    // ═════════════════════════════════════════════════════════════════════
    // FILTER ACTIONS
    // ═════════════════════════════════════════════════════════════════════

    var shomiPinned by mutableStateOf(false)

    /**
     * Holds the running filter coroutine. filterUsers cancels it before starting a new one, so
     * earlier runs give way to the latest call.
     */
    private var filterJob: Job? = null

    /**
     * Stores the query and refilters; every source loop reads this field when it runs.
     */
    fun queryUsers(query: String) {
        this.query = query
        filterUsers()
    }

    /**
     * Takes only RosterUser entries. Each replaces the entry with the same ID at that entry's
     * index; IDs not already in the list are ignored rather than added.
     */
    fun updateRosterUsers(persistableModels: Collection<PersistableModel>) {
        val updatedUsers = persistableModels.filterIsInstance<RosterUser>()
        if (updatedUsers.isEmpty()) return

        // Main.immediate runs the block at once when already on the main thread and dispatches to
        // it otherwise, so the snapshot list is written on the main thread.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            updatedUsers.forEach { updatedUser ->
                val targetIndex = _roasterContacts
                    .indexOfFirst {
                        it.getFieldValue(RosterUser.ID) == updatedUser.getFieldValue(RosterUser.ID)
                    }
                if (targetIndex != -1) {
                    _roasterContacts[targetIndex] = updatedUser
                }
            }
            filterUsers()
        }
    }

    /**
     * Same replace-by-ID rule as updateRosterUsers, applied to PhonebookContact entries in
     * _phonebookUsers.
     */
    fun updatePhonebookUsers(users: Collection<PersistableModel>) {
        val updatedContacts = users.filterIsInstance<PhonebookContact>()
        if (updatedContacts.isEmpty()) return

        viewModelScope.launch(Dispatchers.Main.immediate) {
            updatedContacts.forEach { updatedContact ->
                val targetIndex = _phonebookUsers
                    .indexOfFirst {
                        it.getFieldValue(PhonebookContact.ID) == updatedContact.getFieldValue(PhonebookContact.ID)
                    }
                if (targetIndex != -1) {
                    _phonebookUsers[targetIndex] = updatedContact
                }
            }
            filterUsers()
        }
    }
    /**
     * A roster user is a favourite when one of its group ids equals the ID of a group whose TYPE
     * is favorite.
     */
    fun isFavourite(user: RosterUser): Boolean {
        rosterGrouped?.let {
            // Iterates copyCollection(), where each entry is a pair with the group in first.
            for (rosterGroup in it.copyCollection()) {
                if (rosterGroup.first.getFieldValue(RosterGroup.TYPE) != null &&
                    "favorite" == rosterGroup.first.getFieldValue(
                        RosterGroup.TYPE
                    ) &&
                    user.groups.contains(
                        rosterGroup.first.getFieldValue(RosterGroup.ID)
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Device contacts ask LocalContactsProvider using their local id; an IllegalStateException on
     * that path is logged and treated as not favourite. Other contacts use the same favorite-group
     * test as roster users, checked against phonebookGrouped.
     */
    fun isFavourite(user: PhonebookContact): Boolean {

        if (user.isLocalContact) {
            try {
                val localContactId = user.getLocalContactId()
                return (LocalContactsProvider.INSTANCE.get()).isFavorite(localContactId)
            } catch (ise: IllegalStateException) {
                Log.e(ColigoContactFragment.TAG, ise.message.toString())
                return false
            }
        }
        phonebookGrouped?.let {
            for (phonebookGroup in it.copyCollection()) {
                if (phonebookGroup.first.getValue(PhonebookGroup.TYPE) != null &&
                    "favorite" == phonebookGroup.first.getValue(
                        PhonebookGroup.TYPE
                    ) &&
                    user.getGroups()
                        .contains(phonebookGroup.first.getValue(PhonebookGroup.ID))
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A contact counts as shared when it belongs to a group whose TYPE is system_public. Returns
     * false while phonebookGrouped is null.
     */
    private fun isPhonebookShared(phonebookUser: PhonebookContact): Boolean {
        phonebookGrouped?.let {
            for (phonebookGroup in it.copyCollection()) {
                if (phonebookGroup.first.getValue(PhonebookGroup.TYPE) != null &&
                    "system_public" == phonebookGroup.first.getValue(
                        PhonebookGroup.TYPE
                    ) &&
                    phonebookUser.getGroups().contains(
                        phonebookGroup.first.getValue(
                            PhonebookGroup.ID
                        )
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Same test as isPhonebookShared, but for groups whose TYPE is system_private.
     */
    private fun isPhonebookPersonal(phonebookUser: PhonebookContact): Boolean {
        phonebookGrouped?.let {
            for (phonebookGroup in it.copyCollection()) {
                if (phonebookGroup.first.getValue(PhonebookGroup.TYPE) != null &&
                    "system_private" == phonebookGroup.first.getValue(
                        PhonebookGroup.TYPE
                    ) &&
                    phonebookUser.getGroups().contains(
                        phonebookGroup.first.getValue(
                            PhonebookGroup.ID
                        )
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Filters the source lists by query, selected sources, online state and favourites.
     */
    @Synchronized
    fun filterUsers() {
        // Save filter preferences
        prefs.putBooleans(
            mapOf(
                "contact_filter_favourites_key" to filterFavourites,
                "contact_filter_online_key" to filterOnline,
                "contact_filter_sources_key" to filterSources,
            )
        )

        // Prefs are written synchronously on the caller's thread before this point. Any run still
        // in progress is cancelled before the new one is launched.
        filterJob?.cancel()
        // Runs on Dispatchers.Default. Each loop iterates a toList() copy of its snapshot list
        // rather than the live list.
        filterJob = viewModelScope.launch(Dispatchers.Default) {
            // Reassigned by the online and favourites steps, each of which builds a new list from
            // the previous one.
            var result: MutableList<PersistableModel> = ArrayList()

            // Step 1: Apply source filters (adds to result list)
            if (filterSources) {
                // With the source filter on, each enabled source adds its matching entries.
                // Colleagues count as enabled when that pref was never written; every other source
                // counts as disabled. Roster-based and phonebook sources are skipped in the
                // SmartMobile flavor, but local contacts are not.
                if (!FlavorHelper.isSmartMobileApp()) {
                    if (prefs.getBoolean("colleagues_source_key", true)) {
                        for (ur in _roasterContacts.toList()) {
                            // Each match passes the query, the name split on single spaces and the
                            // full name to Strings.checkIfAnyStringInListStartsWith. The !!
                            // requires a non-null display name.
                            val displayName = ur.getFieldValue(RosterUser.DISPLAY_NAME)!!
                            val names: List<String?> = displayName.split(" ")
                            if (Strings.checkIfAnyStringInListStartsWith(
                                    query,
                                    names,
                                    displayName
                                )
                            ) {
                                result.add(ur);
                            }
                        }
                    }
                    if (prefs.getBoolean("shared_source_key", false)) {
                        for (pc in _phonebookUsers.toList()) {
                            // The split parts come from PhonebookContact.getDisplayName, while the
                            // full-name argument is pc.displayName. The contact is kept only if it
                            // is also in a system_public group.
                            val displayName: String = PhonebookContact.getDisplayName(pc)
                            val names: List<String?> = displayName.split(" ")
                            if (Strings.checkIfAnyStringInListStartsWith(
                                    query,
                                    names,
                                    pc.displayName!!
                                )
                                && isPhonebookShared(pc)
                            ) {
                                result.add(pc)
                            }
                        }
                    }
                    // Same match as the shared source, except the contact must be in a
                    // system_private group.
                    if (prefs.getBoolean("personal_source_key", false)) {
                        for (pc in _phonebookUsers.toList()) {
                            val displayName: String = PhonebookContact.getDisplayName(pc)
                            val names: List<String?> = displayName.split(" ")
                            if (Strings.checkIfAnyStringInListStartsWith(
                                    query,
                                    names,
                                    pc.displayName!!
                                )
                                && isPhonebookPersonal(pc)
                            ) {
                                result.add(pc)
                            }
                        }
                    }
                    // Group entries are matched by getName() and must report isGroup.
                    if (prefs.getBoolean("group_source_key", false)) {
                        for (en in _nonUserExtension.toList()) {
                            val displayName = en.getName()!!
                            val names: List<String?> = displayName.split(" ")
                            if (Strings.checkIfAnyStringInListStartsWith(
                                    query,
                                    names,
                                    displayName
                                ) && en.isGroup
                            ) {
                                result.add(en)
                            }
                        }
                    }
                    // Queue entries are matched by their DISPLAY_NAME field and must report
                    // isQueue.
                    if (prefs.getBoolean("queue_source_key", false)) {
                        for (en in _nonUserExtension.toList()) {
                            val displayName = en.getFieldValue(RosterNonUserExtension.DISPLAY_NAME)!!
                            val names: List<String?> = displayName.split(" ")
                            if (Strings.checkIfAnyStringInListStartsWith(
                                    query,
                                    names,
                                    displayName
                                ) && en.isQueue
                            ) {
                                result.add(en)
                            }
                        }
                    }
                }
                // Checked outside the flavor test, so the local source applies in every flavor.
                if (prefs.getBoolean("local_source_key", false)) {
                    for (lContact in _localContacts.toList()) {
                        val displayName = lContact.displayName!!
                        val names: List<String?> = displayName.split(" ")
                        if (Strings.checkIfAnyStringInListStartsWith(query, names, displayName)) {
                            result.add(
                                lContact
                            )
                        }
                    }
                }
            } else {
                // Step 2: No source filters - populate list directly from sources
                if (!FlavorHelper.isSmartMobileApp()) {
                    // Without the source filter, roster users, extensions and phonebook contacts
                    // are added only outside the SmartMobile flavor, and local contacts are added
                    // in every flavor. Each entry still has to match the query.
                    for (ur in _roasterContacts.toList()) {
                        val displayName = ur.getFieldValue(RosterUser.DISPLAY_NAME)!!
                        val names: List<String?> = displayName.split(" ")
                        if (Strings.checkIfAnyStringInListStartsWith(query, names, displayName)) {
                            result.add(ur)
                        }
                    }
                    for (en in _nonUserExtension.toList()) {
                        // The Shomi extension is left out while shomiPinned is true; every other
                        // extension goes through the same name match.
                        val shouldAdd = !(shomiPinned && en.isShomiExtension)
                                && !(FlavorHelper.isSmartMobileApp() && !en.isShomiExtension)
                                && Strings.checkIfAnyStringInListStartsWith(
                            query, en.getName()!!.split(" "), en.getName()!!
                        )
                        if (shouldAdd) {
                            result.add(en)
                        }
                    }
                    for (pc in _phonebookUsers.toList()) {
                        val displayName: String = PhonebookContact.getDisplayName(pc)
                        val names: List<String?> = displayName.split(" ")
                        if (Strings.checkIfAnyStringInListStartsWith(
                                query,
                                names,
                                pc.displayName!!
                            )
                        ) {
                            result.add(pc)
                        }
                    }
                }
                for (lContact in _localContacts.toList()) {
                    val displayName = lContact.displayName!!
                    val names: List<String?> = displayName.split(" ")
                    if (Strings.checkIfAnyStringInListStartsWith(query, names, displayName)) {
                        result.add(lContact)
                    }
                }
            }

            // Step 3: Apply online filter (skipped for SmartMobile)
            if (!FlavorHelper.isSmartMobileApp()) {
                // Keeps only RosterUser entries whose presence is online or on-device. Extensions,
                // phonebook contacts and local contacts are all dropped while this filter is on.
                if (filterOnline) {
                    val newValue = ArrayList<PersistableModel>()
                    for (m in result.toList()) {
                        if (m is RosterUser) {
                            if ("online" == m.getPresence() || "on-device" == m.getPresence()) {
                                newValue.add(m)
                            }
                        }
                    }
                    result = newValue
                }

                // Step 4: Apply favorites filter (skipped for SmartMobile)
                if (filterFavourites) {
                    // Keeps only roster users and phonebook contacts for which isFavourite holds,
                    // so extensions are dropped. With the online filter also on, only favourite
                    // roster users who are online remain.
                    val newValue = ArrayList<PersistableModel>()
                    for (m in result.toList()) {
                        if (m is RosterUser && isFavourite(m)) {
                            newValue.add(m)
                        } else if (m is PhonebookContact && isFavourite(m)) {
                            newValue.add(m)
                        }
                    }
                    result = newValue
                }
            }

            // Refreshes sourcesText on every filter run, from the coroutine's thread.
            updateSourcesText(App.appContext)

            // Step 5: Sort alphabetically
            if (result.size > 1) {
                // Lowercasing with Locale.ROOT makes the order case-insensitive, so adam sorts
                // before Zoe. sortBy is stable, so equal names keep their source order.
                result.sortBy { it.getName().lowercase(Locale.ROOT) }
            }

            // Publish the results and bump the version
            withContext(Dispatchers.Main.immediate) {
                // clear and addAll run back to back on the main thread. The version bump then
                // tells flow collectors that a new result is in place.
                _filteredUsers.clear()
                _filteredUsers.addAll(result)
                bumpContactsVersion()
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // FILTER RESET
    // ═════════════════════════════════════════════════════════════════════

    fun clearFilters() {
        // Resets the flags and the query. It then writes false to every source toggle, including
        // colleagues, whose read default elsewhere is true.
        filterFavourites = false
        filterOnline = false
        filterSources = false
        query = ""

        prefs.putBoolean("contact_filter_favourites_key", false)
        prefs.putBoolean("contact_filter_online_key", false)
        prefs.putBoolean("contact_filter_sources_key", false)
        prefs.putBoolean("colleagues_source_key", false)
        prefs.putBoolean("shared_source_key", false)
        prefs.putBoolean("personal_source_key", false)
        prefs.putBoolean("group_source_key", false)
        prefs.putBoolean("queue_source_key", false)
        prefs.putBoolean("local_source_key", false)

        // filterUsers runs after the prefs are written, so it sees every source cleared. The chips
        // version bump lets the UI redraw the source chips.
        filterUsers()
        bumpSourcesChipsVersion()
    }

    // ═════════════════════════════════════════════════════════════════════
    // SOURCES TEXT BUILDING
    // ═════════════════════════════════════════════════════════════════════

    fun updateSourcesText(context: Context) {
        sourcesText = getSourcesText(context)
    }

    /**
     * Lists the labels of enabled sources only while filterSources is on, and returns an empty
     * string otherwise. Colleagues, groups and queues are left out in the SmartMobile flavor.
     */
    fun getSourcesText(context: Context): String {
        val sources = StringBuilder()
        if (filterSources) {
            if (!FlavorHelper.isSmartMobileApp() && prefs.getBoolean("colleagues_source_key", true)) {
                sources.append(context.getString(R.string.source_colleagues)).append(", ")
            }
            if (prefs.getBoolean("shared_source_key", false)) {
                sources.append(context.getString(R.string.source_shared)).append(", ")
            }
            if (prefs.getBoolean("personal_source_key", false)) {
                sources.append(context.getString(R.string.source_personal)).append(", ")
            }
            if (!FlavorHelper.isSmartMobileApp() && prefs.getBoolean("group_source_key", false)) {
                sources.append(context.getString(R.string.source_groups)).append(", ")
            }
            if (!FlavorHelper.isSmartMobileApp() && prefs.getBoolean("queue_source_key", false)) {
                sources.append(context.getString(R.string.source_queues)).append(", ")
            }
            if (prefs.getBoolean("local_source_key", false)) {
                sources.append(context.getString(R.string.source_local)).append(", ")
            }
        }

        if (sources.isEmpty())
            return ""

        val firstComma = sources.indexOf(",")
        // Line break after the first source when there are two, after the second when there are more
        if (getNumberOfSources() == 2 && firstComma != -1)
            sources.insert(firstComma + 1, "\n")
        // Example with labels A, B and C: the text A, B, C, becomes A, B,\n C, after the insert.
        // For two labels, A, B, becomes A,\n B, instead.
        if (getNumberOfSources() > 2 && firstComma != -1) {
            val secondComma = sources.indexOf(",", firstComma + 1)
            if (secondComma != -1)
                sources.insert(secondComma + 1, "\n")
        }

        // Every label is followed by a comma and a space, so removing the last two characters
        // removes the trailing separator: A, B,\n C, becomes A, B,\n C.
        return sources.substring(0, sources.length - 2)
    }

    /**
     * Counts enabled toggles straight from prefs with the same defaults and flavor rules as
     * getSourcesText. While filterSources is on, the count equals the number of labels that method
     * appended.
     */
    private fun getNumberOfSources(): Int {
        var sourcesCount = 0
        if (!FlavorHelper.isSmartMobileApp()) {
            if (prefs.getBoolean("colleagues_source_key", true)) sourcesCount++
            if (prefs.getBoolean("group_source_key", false)) sourcesCount++
            if (prefs.getBoolean("queue_source_key", false)) sourcesCount++
        }
        if (prefs.getBoolean("shared_source_key", false)) sourcesCount++
        if (prefs.getBoolean("personal_source_key", false)) sourcesCount++
        if (prefs.getBoolean("local_source_key", false)) sourcesCount++
        return sourcesCount
    }

    // ═════════════════════════════════════════════════════════════════════
    // PUBLIC UI INPUT FUNCTIONS
    // ═════════════════════════════════════════════════════════════════════

    fun checkSources() {
        // Source filtering is on when at least one toggle is set. Here colleagues count only when
        // explicitly set, because this read defaults to false.
        val sourcesFilterSelected =
            ((!FlavorHelper.isSmartMobileApp() && prefs.getBoolean("colleagues_source_key", false))
                    || (prefs.getBoolean("shared_source_key", false))
                    || (!FlavorHelper.isSmartMobileApp() && prefs.getBoolean("queue_source_key", false))
                    || (!FlavorHelper.isSmartMobileApp() && prefs.getBoolean("group_source_key", false))
                    || (prefs.getBoolean("personal_source_key", false)
                    || prefs.getBoolean("local_source_key", false)))
        prefs.putBoolean("contact_filter_sources_key", sourcesFilterSelected)

        // filterSources is set before filterUsers runs, so the new mode applies at once. The call
        // after filterUsers refreshes sourcesText on the caller's thread.
        filterSources = sourcesFilterSelected
        filterUsers()
        updateSourcesText(App.appContext)
        bumpSourcesChipsVersion()
    }

    // ═════════════════════════════════════════════════════════════════════
    // CALL MENU STATE
    // ═════════════════════════════════════════════════════════════════════

    fun getPhoneContactNumberToCall(item: PhonebookContact): String {
        // Returns the number of the first entry in the DATA_NUMBERS JSON, or an empty string when
        // that data is missing or the list is empty.
        val json = item.getData(PhonebookContact.DATA_NUMBERS)
        if (json == null) return ""

        val numberType = object : TypeToken<List<LocalNumber>>() {}.type
        val numbers: List<LocalNumber> = Gson().fromJson<List<LocalNumber>>(json, numberType)

        return if (numbers.isNotEmpty()) numbers[0].number else ""
    }

    fun saveSelectedRosterUserId(itemId: String) {
        selectedProfilePhoneNumbers[0] = itemId
    }

    /**
     * Stores the profile's phone, when present, in slot 1 and opens the menu for the id saved in
     * slot 0. saveSelectedRosterUserId must run first; otherwise the id is empty, which means no
     * menu is open.
     */
    fun showActionsMenuForRosterUser(selectedProfile: Profile?) {
        selectedProfile?.phone?.let { selectedProfilePhoneNumbers[1] = it }
        showCallActionsMenuForItemId(selectedProfilePhoneNumbers[0])
    }

    fun getSelectedRosterUserPhoneNumbers(): String {
        return selectedProfilePhoneNumbers[1]
    }

    fun showCallActionsMenuForItemId(itemId: String) {
        callMenuShownItemId = itemId
    }

    /**
     * The menu counts as visible only for the stored id, and only while PhoneControls reports that
     * an outgoing call can be made.
     */
    fun isCallMenuVisible(itemId: String): Boolean = callMenuShownItemId == itemId
            && PhoneControls.getInstance().canMakeAnOutgoingCall()

    fun closeCallMenu() {
        callMenuShownItemId = ""
        // A new array replaces the old one, clearing both the saved id and the phone number.
        selectedProfilePhoneNumbers = arrayOf("", "")
    }

    // ═════════════════════════════════════════════════════════════════════
    // CALL WINDOW HELPERS
    // ═════════════════════════════════════════════════════════════════════

    fun resolveContactName(phoneNumber: String, onResult: (String) -> Unit) {
        // Initial Immediate Response
        onResult(phoneNumber)
        // The caller always receives the raw number first; for voicemail nothing follows.
        if (phoneNumber == "voicemail") return

        // Run this in a separate coroutine to avoid blocking the caller
        viewModelScope.launch {

            // snapshotFlow reruns findContactName whenever snapshot state it read changes, such as
            // a source list being reloaded. The first non-null name, formatted like Name
            // (+4930123), completes the flow. If no match ever appears, the coroutine waits until
            // viewModelScope is cancelled.
            val resolvedName = snapshotFlow {
                findContactName(phoneNumber)
            }
                .filterNotNull() // Only proceed if the name is found
                .map { name -> "$name ($phoneNumber)" } // Format the output
                .flowOn(Dispatchers.Default) // Do the search on a background thread
                .first() // Cancel everything immediately after we find the first match

            // The second callback runs on the main thread, so onResult is invoked at most twice
            // per call.
            withContext(Dispatchers.Main) {
                onResult(resolvedName)
            }
        }
    }

    /**
     * Searches roster users, phonebook contacts, non-user extensions and device contacts in that
     * order, and returns the first name found or null. Roster extensions are compared with the
     * number as given, the others with one leading plus removed. For +4930123, a roster user needs
     * +4930123 and the other sources need 4930123.
     */
    private fun findContactName(phoneNumber: String): String? {
        val cleanNumber = if (phoneNumber.startsWith("+")) phoneNumber.substring(1) else phoneNumber
        Log.i(ColigoContactFragment.TAG, "findContactName:".plus(phoneNumber))
        Log.i(ColigoContactFragment.TAG, (("employeeContacts::size:".plus(_roasterContacts.size)).plus("|companyContacts::size:").plus(_nonUserExtension.size)).plus("}|localContacts::size:").plus(_localContacts.size))

        // 1. Check Employees
        _roasterContacts.find { it.getExtension() == phoneNumber }?.let {
            // A roster match without a display name returns an empty string, which still counts as
            // found and ends the search.
            return it.getFieldValue(RosterUser.DISPLAY_NAME) ?: ""
        }

        // 2. Check Phonebook (Company)
        _phonebookUsers.firstOrNull { it.extension == cleanNumber || hasMatchingNumber(it, cleanNumber) }?.let {
            // Matches on the extension field or on any stored number after its leading plus is
            // removed.
            return it.displayName
        }

        // 3. Check non-user extensions
        _nonUserExtension.find { it.getExtension() == cleanNumber }?.let {
            return it.getFieldValue(RosterNonUserExtension.DISPLAY_NAME) ?: ""
        }

        // 4. Fall back to local device contacts
        _localContacts.firstOrNull { lContact ->
            val numbersJson = lContact.getData(PhonebookContact.DATA_NUMBERS)
            // Device contacts store their numbers as the JSON written by wrapLocalContactPhones.
            // Only the number key is read, and all whitespace is removed from both sides before
            // PhoneNumberHelper compares them.
            if (!numbersJson.isNullOrEmpty()) {
                val localNumbers: List<Map<String, String>> = Gson().fromJson(numbersJson, object : TypeToken<List<Map<String, String>>>() {}.type)
                localNumbers.any { lNum ->
                    try {
                        PhoneNumberHelper.areNumbersMatching(lNum["number"]?.replace("\\s".toRegex(), "") ?: "", cleanNumber.replace("\\s".toRegex(), ""))
                    } catch (_: NullPointerException) {
                        false
                    }
                }
            } else false
        }?.let {
            // A device-contact match returns name rather than displayName.
            return it.name
        }

        // Nothing found anywhere
        return null
    }

    /**
     * Compares strings exactly after removing one leading plus from the stored number; unlike the
     * device-contact path, whitespace is kept. Missing, empty or null-parsing data counts as no
     * match.
     */
    private fun hasMatchingNumber(contact: PhonebookContact, cleanNumber: String): Boolean {
        val json = contact.getData(PhonebookContact.DATA_NUMBERS)
        if (json.isNullOrEmpty()) return false
        val numberType = object : TypeToken<List<LocalNumber>>() {}.type
        val numbers: List<LocalNumber> = Gson().fromJson<List<LocalNumber>>(json, numberType) ?: return false
        return numbers.any { it.number?.removePrefix("+") == cleanNumber }
    }

    /**
     * Drops every extension for which isHiddenExtension() is true.
     */
    private fun removeHiddenSystemExtensions(nonUserExtensions: List<RosterNonUserExtension>): List<RosterNonUserExtension> {
        return nonUserExtensions.filterNot { it.isHiddenExtension() }
    }
}
