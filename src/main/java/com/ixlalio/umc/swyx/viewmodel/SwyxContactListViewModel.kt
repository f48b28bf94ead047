/*
 * Keeps the state of a contact list screen that merges three sources into one filtered list of
 * ContactItem sorted by name: employees and company phonebook entries from the REST connector, and
 * contacts on the device. Each fetch method either calls the connector and writes the result into
 * the cache held by SwyxContactsRepository, or reads that cache back. Either way it then replaces
 * its snapshot list and calls filterUsers. filterUsers saves the filter flags, cancels any running
 * filter job and starts a new one, which reads the source choices from ContactFiltersPrefs and
 * publishes its result into filteredUsers on the main thread. The same source choices also build
 * sourcesText. The class also maps a phone number to a contact name and tracks which item's call
 * menu is open.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.phonebook.local.LocalContactPhone
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.database.entity.ContactType
import com.galvevik.vera.swyx.database.entity.SwyxContactEntity
import com.galvevik.vera.swyx.database.repository.SwyxContactsRepository
import com.galvevik.vera.swyx.entity.data.SwyxContactPresenceDto
import com.galvevik.vera.swyx.entity.model.CompanyContact
import com.galvevik.vera.swyx.entity.model.ContactBitmap
import com.galvevik.vera.swyx.entity.model.ContactNumber
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.galvevik.vera.utils.common.interfaces.ContactItem
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.ui.fragments.ColigoContactFragment
import com.ixlalio.umc.helper.ContactFiltersPrefs
import com.ixlalio.umc.swyx.repository.EmployeeRepository
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umc.swyx.utils.PresenceHelper
import com.ixlalio.umc.utils.Strings
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umca.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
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

class SwyxContactListViewModel(app: Application): AndroidViewModel(app) {
    /**
     * Created on first use from the application context; the sourcesText initializer already reads
     * it while the object is being built.
     */
    private val prefs by lazy {
        ContactFiltersPrefs(getApplication<Application>().applicationContext)
    }
    private val TAG = SwyxContactListViewModel::class.java.simpleName


    /**
     * When true, filterUsers keeps only EmployeeContact entries that PresenceHelper reports as
     * online, so company and local contacts drop out.
     */
    var filterOnline by mutableStateOf(false)

    /**
     * When true, only the sources whose preference key is checked add to the result; when false,
     * all three lists are used.
     */
    var filterSources by mutableStateOf(false)

    /**
     * Saved under contact_filter_favourites_key on every filterUsers call and reset by
     * clearFilters.
     */
    var filterFavourites by mutableStateOf(false)

    /**
     * Computed once at construction; after that, only updateSourceText (called by checkSources)
     * refreshes it.
     */
    var sourcesText by mutableStateOf(getSourcesText(App.appContext))


    /**
     * Device contacts converted to PhonebookContact, with duplicates removed by local id;
     * applyLocalContacts replaces the whole list.
     */
    val _localContacts = mutableStateListOf<PhonebookContact>()

    val _employeeContacts = mutableStateListOf<EmployeeContact>()

    val _companyContacts = mutableStateListOf<CompanyContact>()

    /**
     * Filled by fetchPresenceState and read by filterUsers only while filterOnline is set;
     * changing it does not rerun the filter by itself.
     */
    val presenceList = mutableStateListOf<SwyxContactPresenceDto>()

    /**
     * Output list; the filter job clears it and refills it on the main thread.
     */
    internal val _filteredUsers = mutableStateListOf<ContactItem>()
    val filteredUsers: SnapshotStateList<ContactItem> = _filteredUsers

    /**
     * Read by matchesQuery on every filter run; queryUsers sets it and clearFilters empties it.
     */
    var query by mutableStateOf<String>("")

    /**
     * Counter that bumpContactsVersion raises by one; each bump is a new value, so collectors see
     * every bump.
     */
    private val _contactVersionFlow = MutableStateFlow(0)
    val contactVersionFlow: StateFlow<Int> = _contactVersionFlow.asStateFlow()

    /**
     * Only bumpSourcesChipsVersion changes it, because the setter is private.
     */
    var sourcesChipsVersion by mutableStateOf(0)
        private set



    private val contactsRepository = SwyxContactsRepository(
        SwyxAppDatabase.getInstance(app)
    )

    /**
     * Starts true; it turns false after an employee fetch succeeds, after local contacts are
     * applied, or through setLoading.
     */
    internal val _isLoading: MutableState<Boolean> = mutableStateOf(true)
    val isLoading: MutableState<Boolean> = _isLoading

    /**
     * Id of the item whose call menu is open; an empty string means no menu is open, so at most
     * one is open at a time.
     */
    private var callMenuShownItemId by mutableStateOf("")

    /**
     * Filter job currently running, kept so the next filterUsers call can cancel it.
     */
    private var filterJob: Job? = null

    fun setLoading(loading: Boolean) {
        _isLoading.value = loading
    }

    /**
     * A missing key reads as false. The flags are only restored here; the list is not filtered
     * again.
     */
    fun loadFiltersFromPrefs() {
        filterOnline = prefs.getBoolean("contact_filter_online_key", false)
        filterFavourites = prefs.getBoolean("contact_filter_favourites_key", false)
        filterSources = prefs.getBoolean("contact_filter_sources_key", false)
    }

    /**
     * Runs at the start of every filterUsers call, so any flag change that reaches the filter is
     * also saved.
     */
    private fun persistFilterFlags() {
        prefs.putBoolean("contact_filter_online_key", filterOnline)
        prefs.putBoolean("contact_filter_favourites_key", filterFavourites)
        prefs.putBoolean("contact_filter_sources_key", filterSources)
    }

    fun isAnyFilterSelected(): Boolean = prefs.isAnyFilterSelected()

    fun bumpContactsVersion() {
        _contactVersionFlow.value += 1
    }

    fun bumpSourcesChipsVersion() {
        sourcesChipsVersion += 1
    }

    /**
     * Order of steps: in-memory list, cache, shared EmployeeRepository copy, loading flag, filter.
     * An early return (no connector, no token, null body) leaves every list and the loading flag
     * as they were.
     */
    fun fetchAndCacheEmployeeContactsList() {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                Log.d(TAG,"fetchEmployeeContactsList()")
                val restConnector = SwyxLoginManager.restConnector ?: return@launch
                val sessionManager = SessionManager(App.appContext)
                // The token lookup sits inside the argument list, so a missing token returns
                // before any request is sent.
                val response = restConnector.getEmployeeList(
                    0,
                    100000,
                    "",
                    sessionManager.getAccessToken() ?: return@launch
                )
                val list = response.body() ?: return@launch

                // Update in-memory list
                _employeeContacts.clear()
                // Replaced only once a body has arrived, so a failed request keeps the old list.
                _employeeContacts.addAll(list)

                // Map and save to cache
                val cacheItems = list.map {
                    // writeImageData suspends for each employee in turn, so every avatar file not
                    // yet on disk is downloaded before the cache is written.
                    SwyxContactEntity(
                        id = it.employeeId,
                        name = it.displayName ?: "",
                        userEmail = "",
                        jobPosition = "",
                        avatar = writeImageData(App.appContext, it) ?: "",
                        numbers = it.numbers?.mapNotNull { data ->
                            val number = data?.number
                            val type = data?.type
                            // Entries missing a number or a type are dropped; for example
                            // [("100","work"), (null,"mobile")] becomes one
                            // ContactNumber("100","work").
                            if (number != null && type != null){
                                ContactNumber(number, type)
                            } else {
                                null
                            }
                        } ?: emptyList(),
                        type = ContactType.Employee,
                        chatUserId = it.chatUserId
                    )
                }
                // Saved as ContactType.Employee, which is what fetchEmployeeContactsFromDatabase
                // reads back.
                contactsRepository.saveContactsToCache(cacheItems)

                // Share the employee list through EmployeeRepository
                EmployeeRepository.employees.clear()
                // Shares the same employee objects with code outside this view model.
                EmployeeRepository.employees.addAll(_employeeContacts)

                // Update UI state
                _isLoading.value = false
                filterUsers()

            } catch (e: Exception) {
                // Any exception is logged and swallowed, and the steps already done stay in
                // effect.
                Log.e(TAG, "fetchAndCacheEmployeeContactsList error: ${e.message}", e)
            }
        }
    }

    /**
     * Rebuilds EmployeeContact objects from the cache. The stored avatar value, a local file path
     * or an empty string, becomes the bitmap fileId.
     */
    fun fetchEmployeeContactsFromDatabase() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val employeeContacts = contactsRepository.getCachedContactsByType(ContactType.Employee)
                val contacts = employeeContacts.map {
                    EmployeeContact(
                        numbers = it.numbers,
                        bitmap = ContactBitmap(fileId = it.avatar),
                        employeeId = it.id,
                        displayName = it.name,
                        chatUserId = it.chatUserId
                    )
                }

                // The lists are replaced and the filter restarted on the main thread, after the
                // database read on IO.
                withContext(Dispatchers.Main) {
                    _employeeContacts.clear()
                    _employeeContacts.addAll(contacts)
                    filterUsers()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load employee contacts from cache: ${e.message}", e)
            }
        }
    }

    /**
     * Fetches the company phonebook, caches it as ContactType.Company and shows it, in that order.
     */
    fun fetchAndCacheCompanyContacts() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val sessionManager = SessionManager(App.appContext)
                val accessToken = sessionManager.getAccessToken()
                val restConnector = SwyxLoginManager.restConnector ?: return@launch

                if (accessToken == null) return@launch

                val response = restConnector.getContactList(0, accessToken)
                val list = response.body() ?: return@launch

                // A missing contact id is stored as -1, and a contact has one number with a null
                // type or no number at all.
                val entities = list.mPhonebookList.map { contact ->
                    SwyxContactEntity(
                        id = contact.mContactId ?: -1,
                        name = contact.mName ?: "",
                        userEmail = "",
                        jobPosition = "",
                        avatar = "",
                        numbers = contact.mDialNumber?.let {
                            listOf(ContactNumber(number = it, type = null))
                        } ?: emptyList(),
                        type = ContactType.Company,
                        chatUserId = ""
                    )
                }

                contactsRepository.saveContactsToCache(entities)

                withContext(Dispatchers.Main) {
                    _companyContacts.clear()
                    // The in-memory list gets the received CompanyContact objects themselves, not
                    // the cache entities.
                    _companyContacts.addAll(list.mPhonebookList)
                    filterUsers()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to fetch or cache company contacts: ${e.message}", e)
            }
        }
    }

    fun fetchCompanyContactFromDatabase() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val companyContacts = contactsRepository.getCachedContactsByType(ContactType.Company)

                // Only the first cached number survives; with no number, mDialNumber becomes an
                // empty string.
                val contacts = companyContacts.map { entity ->
                    CompanyContact(
                        mDialNumber = entity.numbers.firstOrNull()?.number.orEmpty(),
                        mName = entity.name,
                        mContactId = entity.id
                    )
                }

                withContext(Dispatchers.Main) {
                    _companyContacts.clear()
                    _companyContacts.addAll(contacts)
                    filterUsers()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load company contacts from cache: ${e.message}", e)
            }
        }
    }

    /**
     * Linear search by id; returns null when no employee has that id.
     */
    fun findEmployeeContact(employeeId: Long): EmployeeContact? {
        return _employeeContacts.find { it.employeeId == employeeId }
    }

    /**
     * Applies the list at once on the calling thread, with no permission check.
     */
    fun setLocalContacts(localContacts:List<LocalContact>){
        applyLocalContacts(localContacts)
    }

    fun loadLocalContacts(context: Context){
        // Without contact permission it returns quietly and the local list stays as it was.
        if (!Permission.checkContactsPermission(context))
            return

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // When the provider or its loaded list is null, nothing is applied.
                val localContacts = LocalContactsProvider.INSTANCE.get()?.loadedContacts
                withContext(Dispatchers.Main) {
                    localContacts?.let { applyLocalContacts(it) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load local contacts: ${e.message}", e)
            }
        }
    }

    /**
     * Converts every contact first, then distinctBy keeps the first of any entries with the same
     * localContactId; two LocalContacts with id 7 leave one entry.
     */
    private fun applyLocalContacts(localContacts: List<LocalContact>) {
        val list = localContacts
            .map(::initLocalContact)
            .distinctBy { it.localContactId }
        _localContacts.clear()
        _localContacts.addAll(list)

        // Local contacts end the loading state even if no employee fetch has finished.
        _isLoading.value = false
        filterUsers()
    }

    /**
     * Builds a PhonebookContact from a device contact. ID gets a new random UUID on every call, so
     * it changes on every reload, while the device id goes under LOCAL_CONTACT_ID. The avatar
     * string, when present, is stored under both AVATAR and DATA.
     */
    private fun initLocalContact(contact: LocalContact): PhonebookContact {
        val phonebookContact = PhonebookContact()

        val fields = HashMap<String, String>()
        fields[PhonebookContact.ID] = UUID.randomUUID().toString()
        fields[LocalContact.LOCAL_CONTACT_ID] = contact.id.toString()

        val data = HashMap<String, Any?>()
        data[PhonebookContact.DATA_FIRST_NAME] = contact.name
        data[PhonebookContact.DATA_LAST_NAME] = ""
        contact.avatarString?.let {
            data[PhonebookContact.AVATAR] = it
            data[PhonebookContact.DATA] = it
        }
        data[PhonebookContact.DATA_COMPANY_NAME] = contact.companyName

        // When there are no phones, DATA_NUMBERS is left unset, and getPhoneContactNumberToCall
        // and findContactName then find no number.
        if (contact.phones.isNotEmpty()) {
            data[PhonebookContact.DATA_NUMBERS] = wrapLocalContactPhones(contact.phones)
        }

        if (contact.emails.isNotEmpty()) {
            for (email in contact.emails) {
                phonebookContact.appendices.addEmail(email)
            }
        }

        phonebookContact.fields = fields
        // Values may be null; the Java map takes them as they are.
        @Suppress("UNCHECKED_CAST")
        phonebookContact.setData(data as Map<String, String>)
        return phonebookContact
    }

    /**
     * Serialises the phones as a JSON array of objects with value and label fields; one phone
     * "1234" of type "mobile" gives [{"value":"1234","label":"mobile"}].
     */
    private fun wrapLocalContactPhones(phonesList: List<LocalContactPhone>): String {
        val phones = ArrayList<LocalContactPhoneWrapper>(phonesList.size)
        for (lcPhone in phonesList) {
            phones.add(LocalContactPhoneWrapper(lcPhone.phone, lcPhone.type))
        }
        return Gson().toJson(phones)
    }

    /**
     * Stores the query, then filters again.
     */
    fun queryUsers(query: String) {
        this.query = query
        filterUsers()
    }

    /**
     * Resets every flag and the query, and resets the sources to colleagues only. It writes
     * through its own ContactFiltersPrefs built from the given context, then filters again;
     * sourcesText is not refreshed here.
     */
    fun clearFilters(context: Context) {
        val prefs = ContactFiltersPrefs(context)
        filterFavourites = false
        filterOnline = false
        filterSources = false
        query = ""

        prefs.putBoolean("contact_filter_favourites_key", false)
        prefs.putBoolean("contact_filter_online_key", false)
        prefs.putBoolean("contact_filter_sources_key", false)

        prefs.putBoolean("colleagues_source_key", true)
        prefs.putBoolean("shared_source_key", false)
        prefs.putBoolean("local_source_key", false)

        filterUsers()
    }


    /**
     * The lock covers only saving the flags, cancelling the previous job and launching a new one.
     * The filtering itself runs later on Dispatchers.Default; a newer call cancels an older job,
     * so only the latest one sets the list.
     */
    @Synchronized
    fun filterUsers() {
        // Saves the flags first, so the stored flags match the run that is starting.
        persistFilterFlags()
        // Cancelling only takes effect at a suspension point. The only one here is the final
        // withContext, which refuses to start once its job is cancelled.
        filterJob?.cancel()
        filterJob = viewModelScope.launch(Dispatchers.Default){
            // Typed as Any because employee, company and local contacts are different types.
            val filtered = ArrayList<Any>()
            // The source choices are read inside the job, so a run uses whatever was stored when
            // it started; a missing key counts as unchecked.
            val colleaguesAreChecked = prefs.getBoolean("colleagues_source_key", false)
            val sharedAreChecked = prefs.getBoolean("shared_source_key", false)
            val localAreChecked = prefs.getBoolean("local_source_key", false)

            when {
                // Each checked source adds its matches, so with no source checked the result is
                // empty; colleagues and local checked give employees, then local contacts.
                filterSources ->
                {
                    when {
                        colleaguesAreChecked ->
                            filtered.addAll(_employeeContacts.toList().filter{matchesQuery(it.displayName)})
                    }
                    when {
                        sharedAreChecked ->
                            filtered.addAll(_companyContacts.toList().filter{matchesQuery(it.mName)})
                    }
                    when {
                        localAreChecked ->
                            filtered.addAll(_localContacts.toList().filter{matchesQuery(it.name)})
                    }
                }
                else -> {
                    // Without source filtering, matches from all three lists are combined.
                    filtered.addAll(_employeeContacts.toList().filter{matchesQuery(it.displayName)})
                    filtered.addAll(_companyContacts.toList().filter{matchesQuery(it.mName)})
                    filtered.addAll(_localContacts.toList().filter{matchesQuery(it.name)})
                }
            }
            when {
                filterOnline -> {
                    // Only employees can stay in the list, because presence is only checked for
                    // them.
                    val usersList = filtered.filterIsInstance<EmployeeContact>().toMutableList()
                    val filteredOnlineUsers: List<Any> =
                        PresenceHelper.filterOnlineUsers(presenceList, usersList)

                    filtered.clear()
                    filtered.addAll(filteredOnlineUsers)
                }
            }
            // Sort the combined result by name
            filtered.sortBy {
                when (it) {
                    is EmployeeContact -> it.displayName
                    is CompanyContact -> it.mName
                    is PhonebookContact -> it.name
                    else -> null
                }
            }
            // Main.immediate runs the update at once when the coroutine is already on the main
            // thread.
            withContext(Dispatchers.Main.immediate){
                _filteredUsers.clear()
                // Any entry that does not implement ContactItem is dropped here.
                _filteredUsers.addAll(filtered.filterIsInstance<ContactItem>())
            }
        }

    }

    /**
     * A null name counts as empty. The name is split on single spaces, so "Anna Maria Berg"
     * becomes ["Anna","Maria","Berg"], and Strings.checkIfAnyStringInListStartsWith decides using
     * the query, those words and the whole name.
     */
    private fun matchesQuery(contactName: String?): Boolean {
        val name = contactName ?: ""
        val nameSplit = name.split(" ")
        return Strings.checkIfAnyStringInListStartsWith(query, nameSplit, name)
    }


    /**
     * Lists the checked sources, separated by commas, only while filterSources is set. Local
     * counts only with contact permission. With sources A, B and C it returns "A, B,\n C"; with A
     * and B it returns "A,\n B".
     */
    fun getSourcesText(context: Context): String {
        val sourcesList = StringBuilder()
        if (filterSources) {
            if (prefs.getBoolean("colleagues_source_key", false)) {
                sourcesList
                    .append(context.getString(com.galvevik.vera.R.string.source_colleagues))
                    .append(", ")
            }
            if (prefs.getBoolean("shared_source_key", false)) {
                sourcesList
                    .append(context.getString(com.galvevik.vera.R.string.source_shared))
                    .append(", ")
            }
            if (Permission.checkContactsPermission(context) && prefs.getBoolean("local_source_key", false)) {
                sourcesList
                    .append(context.getString(com.galvevik.vera.R.string.source_local))
                    .append(", ")
            }
        }

        // Also the result when filterSources is false, so the caller gets an empty string.
        if (sourcesList.isEmpty()) {
            return ""
        }
        sourcesList.setLength(sourcesList.length - 2) //removes last ", "
        // Position of the first comma; with two sources, the line break goes right after it.
        val firstIndex = sourcesList.indexOf(",")
        if(getNumberOfSources(context) == 2){
            if (firstIndex != -1) {
                sourcesList.insert(firstIndex + 1, "\n")
            }
        }
        if (getNumberOfSources(context) > 2) {
            // The search starts after the first comma, so this finds the second one; the line
            // break goes after it when there are three sources.
            val secondIndex = sourcesList.indexOf(",", firstIndex + 1)
            if (secondIndex != -1) {
                sourcesList.insert(secondIndex + 1, "\n")
            }
        }
        return sourcesList.toString()
    }

    fun updateSourceText() {
        sourcesText = getSourcesText(App.appContext)
    }


    /**
     * Counts the checked sources by the same rules as the text, including the permission check for
     * local; the result is 0 to 3.
     */
    private fun getNumberOfSources(context: Context): Int {
        val prefsLocal = prefs

        var count = 0

        if (prefsLocal.getBoolean("colleagues_source_key", false)) {
            count++
        }
        if (prefsLocal.getBoolean("shared_source_key", false)) {
            count++
        }
        if (Permission.checkContactsPermission(context)
            && prefsLocal.getBoolean("local_source_key", false)
        ) {
            count++
        }

        return count
    }


    /**
     * Sets filterSources and its stored flag to true when any source is checked, without the
     * permission check. It then refreshes sourcesText but does not filter the list again.
     */
    fun checkSources(context: Context) {
        val prefs = prefs
        val sourcesColleaguesChecked = prefs.getBoolean("colleagues_source_key", false)
        val sourcesSharedChecked = prefs.getBoolean("shared_source_key", false)
        val sourcesLocalChecked = prefs.getBoolean("local_source_key", false)
        val checked = sourcesColleaguesChecked || sourcesSharedChecked || sourcesLocalChecked
        filterSources = checked
        prefs.putBoolean("contact_filter_sources_key", checked)
        updateSourceText()
    }

    /**
     * Returns the first stored number of a local contact, or an empty string when no numbers are
     * stored or the list is empty.
     */
    fun getPhoneContactNumberToCall(item: PhonebookContact): String {
        val value = item.getData(PhonebookContact.DATA_NUMBERS) ?: return ""
        val type = object : TypeToken<List<PhoneNumber>>() {}.type
        val numbers: List<PhoneNumber> = Gson().fromJson(value, type)
        return numbers.firstOrNull()?.number ?: ""
    }

    /**
     * Only local contacts can be favourites; an IllegalStateException from the provider is logged
     * and the answer is false.
     */
    fun isFavourite(user: PhonebookContact): Boolean {
        if (user.isLocalContact) {
            try {
                return LocalContactsProvider.INSTANCE.get().isFavorite(user.localContactId)
            } catch (e: IllegalStateException) {
                Log.e(ColigoContactFragment.TAG, e.message.toString())
            }
        }
        return false
    }

    /**
     * Downloads the file. It writes the bytes to imageFile only when there are some, and returns
     * them even if the write failed; it returns null when the token, connector or body is missing
     * or the request throws.
     */
    private suspend fun fetchFileByFileId(fileId: String, imageFile: File): ByteArray? {
        return withContext(Dispatchers.IO) {
            try {
                val sessionManager = SessionManager(App.appContext)
                val accessToken = sessionManager.getAccessToken() ?: return@withContext null
                val restConnector = SwyxLoginManager.restConnector ?: return@withContext null

                val response = restConnector.getFile(accessToken, fileId)
                val imageBytes = response.body()?.bytes()

                if (imageBytes != null && imageBytes.isNotEmpty()) {
                    try {
                        FileOutputStream(imageFile).use { out ->
                            out.write(imageBytes)
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "File write error: ${e.message}")
                    }
                }
                imageBytes
            } catch (e: Exception) {
                Log.d(TAG, "Fetch error: ${e.message}")
                null
            }
        }
    }

    /**
     * Returns a local file path for the avatar, or null. With no fileId it returns null before
     * checking the file. A file already on disk is reused without downloading.
     */
    private suspend fun writeImageData(context: Context, employeeContact: EmployeeContact): String? {
        val imageFile = ImageToolsHelper.getContactImage(context, employeeContact)
        val fileId = employeeContact.bitmap?.fileId ?: return null

        return try {
            if (imageFile.exists()) {
                imageFile.absolutePath
            } else {
                val imageBytes = fetchFileByFileId(fileId, imageFile)
                // A null or empty download gives null, so the cache stores an empty avatar.
                imageBytes?.takeIf { it.isNotEmpty() }?.let { imageFile.absolutePath }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error writing image: ${e.message}", e)
            null
        }
    }

    /**
     * Calls onResult at once with the raw number. snapshotFlow then reruns findContactName
     * whenever the snapshot lists it read change, and stops at the first non-null name, so
     * onResult is usually called twice. The wait lasts until a match appears or viewModelScope
     * ends.
     */
    fun resolveContactName(phoneNumber: String, onResult: (String) -> Unit) {
        onResult(phoneNumber) // for init composition

        viewModelScope.launch {
            val resolvedName = snapshotFlow {
                findContactName(phoneNumber) // returns String?
            }
                .filterNotNull() // ignore nulls
                .map { name -> name.ifEmpty { phoneNumber } } // fall back to the phone number for an empty name
                .flowOn(Dispatchers.Default) // Do computations on the background thread
                .first() // Get the first result
            // Call onResult from the mainThread
            withContext(Dispatchers.Main) {
                // Back on the main thread for the second callback.
                onResult(resolvedName)
            }
        }
    }

    /**
     * Searches employees (main number or any listed number), then company contacts by exact
     * mDialNumber, then local contacts. Only local contacts ignore spaces, so "030 1234" matches
     * "0301234" there and PhoneNumberHelper compares them. Returns null when nothing matches.
     */
    private fun findContactName(phoneNumber: String): String? {
        Log.i(TAG, "findContactName:${phoneNumber}")
        Log.i(
            TAG,
            "employeeContacts::size:${_employeeContacts.size}|companyContacts::size:${_companyContacts.size}|localContacts::size:${_localContacts.size}"
        )
        val employeeContact = _employeeContacts.find { contact ->
            contact.number == phoneNumber ||
                    contact.numbers?.map { it?.number }?.contains(phoneNumber) == true
        }
        if (employeeContact != null) {
            return employeeContact.displayName
        }
        val companyContact = _companyContacts.find { it.mDialNumber == phoneNumber }
        if (companyContact != null) {
            // Returns the contact's name property rather than mName.
            return companyContact.name
        }
        return _localContacts.find { contact ->
                val numbersData = contact.getData(PhonebookContact.DATA_NUMBERS)
                if (numbersData.isNullOrEmpty()) {
                    false
                } else {
                    val type = object : TypeToken<List<PhoneNumber>>() {}.type
                    val numbersList: List<PhoneNumber> = Gson().fromJson(numbersData, type)
                    numbersList.any { numberObj ->
                        PhoneNumberHelper.areNumbersMatching(
                            numberObj.number.replace("\\s".toRegex(), ""),
                            phoneNumber.replace("\\s".toRegex(), "")
                        )
                    }
                }
            }?.name
    }

    /**
     * Replaces presenceList only when a body arrives. It does not filter again, so an online
     * filter already shown stays as it was until the next filterUsers call.
     */
    fun fetchPresenceState() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "fetchPresenceConfiguration()")

                val sessionManager = SessionManager(App.appContext)
                val accessToken = sessionManager.getAccessToken() ?: return@launch
                val restConnector = SwyxLoginManager.restConnector ?: return@launch

                val response = restConnector.getPresenceForEmployees(
                    accessToken,
                    0
                )
                response.body()?.let { body ->
                    presenceList.clear()
                    presenceList.addAll(body.list)
                }
            } catch (e: Exception) {
                Log.e(TAG, "fetchPresenceState error: ${e.message}", e)
            }
        }
    }

    /**
     * Opening a menu for one item closes any other, because only one id is stored.
     */
    fun showCallActionsMenuForItemId(itemId: String) {
        callMenuShownItemId = itemId
    }

    fun isCallMenuVisible(itemId: String): Boolean {
        return callMenuShownItemId == itemId
    }

    fun closeCallMenu() {
        callMenuShownItemId = ""
    }

    /**
     * Gives Gson the field names value and label used in the numbers JSON.
     */
    private class LocalContactPhoneWrapper(var value: String, var label: String)

    /**
     * Each source carries a fixed integer value: SWYX is 1 and LOCAL is 2.
     */
    enum class ContactSource(val value: Int){
        SWYX(1),
        LOCAL(2)
    }
}
