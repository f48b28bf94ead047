/*
 * Implements an Android Auto search screen that lets the driver find a contact by name or number
 * and call it. When the screen starts, employee and company contacts are fetched from the server,
 * or read from the local database when there is no session or the request fails, and device
 * contacts are added when the contacts permission is granted. The merged list sits in allContacts;
 * each search callback filters it into filteredResults and asks for a batched redraw through
 * scheduleInvalidate. onGetTemplate then builds a loading view, a flat list, or, after a submit,
 * an A–Z sectioned list. Contact rows load avatars in the background into a companion-level icon
 * cache, so avatars are shared by every instance of this screen.
 */
package com.ixlalio.umc.android_auto.swyx

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.RowSection
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.SectionedItemTemplate
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.galvevik.vera.R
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
import com.galvevik.vera.swyx.entity.model.SwyxFavorite
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.galvevik.vera.utils.common.interfaces.ContactItem
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.android_auto.AutoContactFiltersPrefs
import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel
import com.ixlalio.umc.helper.PhoneNumberMapper
import com.ixlalio.umc.swyx.repository.EmployeeRepository
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umca.App
import com.google.gson.Gson

import java.io.File
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SwyxAutoContactSearchScreen(carContext: CarContext) :
    Screen(carContext), SearchTemplate.SearchCallback, DefaultLifecycleObserver {

    /**
     * Trimmed text from the last search callback; it is passed back through setInitialSearchText
     * so the search box keeps its text when the template is rebuilt.
     */
    private var searchQuery: String = ""
    private val autoPrefs = AutoContactFiltersPrefs(carContext)
    /**
     * Merged, deduplicated and name-sorted contacts; the whole list is replaced when a load
     * finishes, and filterData reads it on each query.
     */
    private var allContacts: List<ContactItem> = emptyList()
    /**
     * Stays empty for a blank query; the flat list shows at most 100 of these, while the sectioned
     * view shows all of them.
     */
    private var filteredResults: List<ContactItem> = emptyList()
    /**
     * Starts as true, so the first template is the empty loading search view shown before the load
     * started in onStart has finished.
     */
    private var isLoading = true
    /**
     * Selects the sectioned results view in onGetTemplate; any change to the query and the header
     * search action set it back to false.
     */
    private var isSubmitted = false

    private val contactsRepository: SwyxContactsRepository =
        SwyxContactsRepository(SwyxAppDatabase.getInstance(App.appContext))

    /**
     * Companion state lasts as long as the process, so icons cached here still apply when the
     * screen is opened again.
     */
    companion object {
        private const val TAG = "SwyxAutoContactSearch"

        /**
         * Avatar icons by contact id, plus the shared placeholder icon.
         */
        private val iconCache = mutableMapOf<String, CarIcon>()

        private var cachedFavorites: List<SwyxFavorite> = emptyList()
        private var cachedPresence: List<SwyxContactPresenceDto> = emptyList()
    }
    /**
     * Ids whose avatar load is in flight, so rebuilding rows repeatedly does not start a second
     * load for the same contact. The set is synchronized because ids are removed from inside a
     * coroutine on the IO dispatcher.
     */
    private val loadingContactIds: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf())

    /**
     * Handler on the main looper that runs the delayed invalidate posted by scheduleInvalidate;
     * onStop removes its pending callbacks.
     */
    private val updateHandler = Handler(Looper.getMainLooper())
    /**
     * True from the moment a delayed invalidate is posted until it runs; while it is true, further
     * scheduleInvalidate calls are merged into that one.
     */
    private var isUpdatePending = false

    init {
        // Registering the screen as an observer of its own lifecycle is what makes onStart and
        // onStop below run; without it no contacts would ever load.
        lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // onStart runs each time the screen starts again, for example when returning from the
        // details screen, so contacts are fetched again and the loading view briefly returns.
        loadAllContacts()
    }

    private fun loadAllContacts() {
        isLoading = true
        // Invalidating before the coroutine starts shows the loading template at once instead of
        // the old list.
        invalidate()
        
        // lifecycleScope runs on the main thread and is cancelled when the screen's lifecycle is
        // destroyed, so the assignments below happen on the main thread.
        lifecycleScope.launch {
            allContacts = withContext(Dispatchers.IO) { fetchFilteredContacts() }
            isLoading = false
            // Filters again with any query typed while loading, so results reflect the new data
            // without waiting for another keystroke.
            filterData(searchQuery)
            invalidate()
        }
    }

    /**
     * Fetches employee, company and (with the contacts permission) local contacts,
     * without duplicate ids, sorted by name.
     */
    private suspend fun fetchFilteredContacts(): List<ContactItem> {
        val contacts = mutableListOf<ContactItem>()

        contacts.addAll(fetchEmployeeContacts())
        contacts.addAll(fetchCompanyContacts())

        if (Permission.checkContactsPermission(App.appContext)) {
            // A null provider or a null list both give an empty list. The copy is made while
            // holding the provider's monitor, and filterNotNull drops null entries.
            val localContacts = LocalContactsProvider.INSTANCE?.get()?.let {
                synchronized(it) {
                    it.contactList?.filterNotNull()?.toList() ?: emptyList()
                }
            } ?: emptyList()
            contacts.addAll(localContacts.map { initLocalContact(it) })
        }

        // distinctBy keeps the first item for each id, so for equal ids an employee wins over a
        // company contact, which wins over a device contact. sortedBy is case-sensitive and puts
        // null names first; for example, "bob", "Alice" and "Carl" sort as Alice, Carl, bob.
        return contacts.distinctBy { it.id }.sortedBy { it.name }
    }


    /**
     * Fetches Employee contacts from the API and saves them to local DB for offline support.
     */
    private suspend fun fetchEmployeeContacts(): List<EmployeeContact> {
        return try {
            val sessionManager = SessionManager(App.appContext)
            val accessToken = sessionManager.getAccessToken()
            val restConnector = SwyxLoginManager.restConnector

            // With no token or no connector, no request is made and only database rows are
            // returned.
            if (accessToken == null || restConnector == null) {
                return getCachedEmployeeContacts()
            }

            val response = restConnector.getEmployeeList(0, 100_000, "", accessToken)
            val list = response.body()
            // A successful but empty response is handled like a failure, so an empty server list
            // never overwrites the cache.
            if (response.isSuccessful && !list.isNullOrEmpty()) {
                // Cache in the local database for offline use.
                val cacheList = list.map { emp ->
                    val numbers = emp.numbers?.mapNotNull {
                        val num = it?.number
                        val type = it?.type
                        if (num != null && type != null) ContactNumber(num, type) else null
                    } ?: emptyList()
                    val file = ImageToolsHelper.getContactImage(App.appContext, emp)
                    // The avatar column holds the stored image's path when that file exists and is
                    // not empty, otherwise the server fileId, otherwise an empty string.
                    // getCachedEmployeeContacts hands this same string back as
                    // ContactBitmap.fileId.
                    val avatar = if (file.exists() && file.length() > 0L) {
                        file.absolutePath
                    } else {
                        emp.bitmap?.fileId ?: ""
                    }
                    SwyxContactEntity(
                        emp.employeeId,
                        emp.displayName ?: "",
                        "",
                        "",
                        avatar,
                        numbers,
                        ContactType.Employee,
                        emp.chatUserId
                    )
                }
                // Writes to the database first, then replaces the contents of the shared
                // EmployeeRepository.employees list; both happen only after a successful,
                // non-empty response.
                contactsRepository.saveContactsToCache(cacheList)
                EmployeeRepository.employees.clear()
                EmployeeRepository.employees.addAll(list)
                list
            } else {
                getCachedEmployeeContacts()
            }
        } catch (e: Exception) {
            // Any exception in the request or in mapping falls back to the cached rows.
            Log.e(TAG, "Failed to fetch employee contacts, falling back to cache", e)
            getCachedEmployeeContacts()
        }
    }

    private suspend fun getCachedEmployeeContacts(): List<EmployeeContact> {
        // Rebuilds employees from Employee-type rows; an empty avatar string becomes a null
        // bitmap, so loadContactImage has no fileId to download.
        return contactsRepository.getCachedContactsByType(ContactType.Employee).map { entity ->
            EmployeeContact(
                numbers = entity.numbers,
                employeeId = entity.id,
                displayName = entity.name,
                bitmap = if (entity.avatar.isNotEmpty()) ContactBitmap(
                    fileId = entity.avatar
                )
                else null
            )
        }
    }

    /**
     * Fetches Company contacts from the API and saves them to local DB for offline support.
     */
    private suspend fun fetchCompanyContacts(): List<CompanyContact> {
        return try {
            val sessionManager = SessionManager(App.appContext)
            val accessToken = sessionManager.getAccessToken()
            val restConnector = SwyxLoginManager.restConnector

            if (accessToken == null || restConnector == null) {
                return getCachedCompanyContacts()
            }

            val response = restConnector.getContactList(0, accessToken)
            val list = response.body()?.mPhonebookList
            // As with employees, an empty or unsuccessful response returns cached rows and leaves
            // the cache untouched.
            if (response.isSuccessful && !list.isNullOrEmpty()) {
                // Cache in the local database for offline use.
                val cacheList = list.map { contact ->
                    SwyxContactEntity(
                        contact.mContactId ?: -1L,
                        contact.mName ?: "",
                        "",
                        "",
                        "",
                        contact.mDialNumber?.let { listOf(ContactNumber(it, null)) }
                            ?: emptyList(),
                        ContactType.Company,
                        ""
                    )
                }
                contactsRepository.saveContactsToCache(cacheList)
                list
            } else {
                getCachedCompanyContacts()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch company contacts, falling back to cache", e)
            getCachedCompanyContacts()
        }
    }

    private suspend fun getCachedCompanyContacts(): List<CompanyContact> {
        return contactsRepository.getCachedContactsByType(ContactType.Company).map { entity ->
            CompanyContact(
                mDialNumber = entity.numbers.firstOrNull()?.number,
                mName = entity.name,
                mContactId = entity.id
            )
        }
    }

    /**
     * Downloads an employee's avatar image from the API by using fileId.
     * Returns the downloaded file on success or null on failure.
     */
    private suspend fun downloadEmployeeImage(
        contact: EmployeeContact,
        fileId: String
    ): File? {
        return withContext(Dispatchers.IO) {
            try {
                val sessionManager = SessionManager(App.appContext)
                // Without a token or connector the method returns null and makes no request.
                val accessToken = sessionManager.getAccessToken() ?: return@withContext null
                val restConnector = SwyxLoginManager.restConnector ?: return@withContext null

                val responseBody = restConnector.getFile(accessToken, fileId)

                val body = responseBody?.body()
                
                if (responseBody?.isSuccessful == true && body != null) {
                    // The image is written to the same path that getContactImage returns, so the
                    // next load and the next employee fetch find it locally instead of downloading
                    // it again.
                    val imageFile = ImageToolsHelper.getContactImage(App.appContext, contact)
                    
                    val inputStream = body.byteStream()
                    // use closes both streams, even when copyTo throws.
                    imageFile.outputStream().use { output ->
                        inputStream.use { input ->
                            input.copyTo(output)
                        }
                    }
                    imageFile
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to download employee image", e)
                null
            }
        }
    }

    /**
     * Fetches the latest contact favorites list from server.
     */
    private suspend fun fetchFavorites(): List<SwyxFavorite> {
        return try {
            val sessionManager = SessionManager(App.appContext)
            val accessToken = sessionManager.getAccessToken()
            val restConnector = SwyxLoginManager.restConnector

            if (accessToken == null || restConnector == null) {
                return cachedFavorites
            }

            val response = restConnector.getFavorites(accessToken)
            val body = response?.body()
            if (response?.isSuccessful == true && body != null) {
                cachedFavorites = body
                body
            } else {
                cachedFavorites
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch favorites, using cached", e)
            cachedFavorites
        }
    }

    /**
     * Fetches the latest presence data for all employees.
     */
    private suspend fun fetchPresenceList(): List<SwyxContactPresenceDto> {
        return try {
            val sessionManager = SessionManager(App.appContext)
            val accessToken = sessionManager.getAccessToken()
            val restConnector = SwyxLoginManager.restConnector

            if (accessToken == null || restConnector == null) {
                return cachedPresence
            }

            val response = restConnector.getPresenceForEmployees(accessToken, 0L)
            val list = response.body()?.list
            if (response.isSuccessful && list != null) {
                cachedPresence = list
                list
            } else {
                cachedPresence
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch employee presence, using cached", e)
            cachedPresence
        }
    }


    /**
     * Checks if a contact item is marked as a favorite.
     */
    private fun isContactFavorite(item: ContactItem, favorites: List<SwyxFavorite>): Boolean {
        return when (item) {
            is EmployeeContact -> favorites.any { it.employee?.employeeId == item.employeeId }
            is CompanyContact -> favorites.any { it.label == item.mName }
            is PhonebookContact -> {
                try {
                    item.fields[LocalContact.LOCAL_CONTACT_ID]?.toLongOrNull()?.let {
                        LocalContactsProvider.INSTANCE.get().isFavorite(it)
                    } ?: false
                } catch (e: Exception) {
                    false
                }
            }
            else -> false
        }
    }

    override fun onSearchTextChanged(searchText: String) {
        val newQuery = searchText.trim()
        // Comparing after trimming means that adding or removing only surrounding spaces, such as
        // "ann" versus "ann ", causes no filtering and no redraw.
        val queryChanged = searchQuery != newQuery
        searchQuery = newQuery
        if (queryChanged) {
            // Editing the query after a submit returns to the flat list view.
            isSubmitted = false
            filterData(newQuery)
            scheduleInvalidate()
        }
    }

    override fun onSearchSubmitted(searchText: String) {
        searchQuery = searchText.trim()
        // Unlike a text change, a submit always filters again and switches to the sectioned view,
        // even when the query is unchanged.
        isSubmitted = true
        filterData(searchQuery)
        scheduleInvalidate()
    }

    private fun filterData(query: String) {
        // A blank query gives no results, so onGetTemplate shows the search hint instead of
        // listing every contact.
        if (query.isBlank()) {
            filteredResults = emptyList()
            return
        }

        // Case-insensitive substring match on the name or on any number as stored. Numbers are not
        // normalized, so the query "12" matches "+49 123", but "5551234" does not match "555
        // 1234".
        val lowercaseQuery = query.lowercase(Locale.getDefault())
        val matches = allContacts.filter { contact ->
            val name = contact.name?.lowercase(Locale.getDefault()) ?: ""
            val phoneNumbers = getContactPhoneNumbers(contact)
                .map { it.lowercase(Locale.getDefault()) }

            name.contains(lowercaseQuery) || phoneNumbers.any { it.contains(lowercaseQuery) }
        }
        // allContacts is already sorted by name, so this keeps the same order for the matches.
        filteredResults = matches.sortedBy { it.name }
    }

    private fun scheduleInvalidate() {
        // The first call posts one invalidate 250 ms later and later calls inside that window are
        // ignored. For example, keystrokes at 0, 100 and 200 ms cause a single rebuild at 250 ms,
        // which already reflects the last filter.
        if (!isUpdatePending) {
            isUpdatePending = true
            updateHandler.postDelayed({
                isUpdatePending = false
                invalidate()
            }, 250) // Batch UI updates within 250ms
        }
    }

    override fun onGetTemplate(): Template {
        // A submitted search shows the results grouped in sections
        if (isSubmitted && searchQuery.isNotEmpty()) {
            return getSectionedResultsTemplate(filteredResults)
        }

        val itemListBuilder = ItemList.Builder()

        if (isLoading) {
            // While loading, show the search screen with an empty list
            return SearchTemplate.Builder(this)
                .setHeaderAction(Action.BACK)
                .setInitialSearchText(searchQuery)
                .setSearchHint(carContext.getString(R.string.search))
                .setItemList(itemListBuilder.build())
                .setShowKeyboardByDefault(true)
                .build()
        }

        // A blank query shows the search hint; a non-blank query with no matches shows the
        // no-results message.
        if (searchQuery.isBlank()) {
            itemListBuilder.setNoItemsMessage(carContext.getString(R.string.contact_search_hint))
        } else if (filteredResults.isEmpty()) {
            itemListBuilder.setNoItemsMessage(carContext.getString(R.string.empty_state_no_search_result))
        } else {
            // Show at most 100 results
            filteredResults.take(100).forEach { contact ->
                itemListBuilder.addItem(createContactRow(contact))
            }
        }

        // After loading, the keyboard is not forced open, so the list of results stays visible.
        return SearchTemplate.Builder(this)
            .setHeaderAction(Action.BACK)
            .setInitialSearchText(searchQuery)
            .setSearchHint(carContext.getString(R.string.contact_search_hint))
            .setItemList(itemListBuilder.build())
            .setShowKeyboardByDefault(false)
            .build()
    }

    /**
     * Displays search results in a sectioned list (A, B, C...).
     */
    private fun getSectionedResultsTemplate(results: List<ContactItem>): Template {
        // Alphabetical indexing goes with the setIndexable flag set on each row in
        // createContactRow.
        val sectionedBuilder = SectionedItemTemplate.Builder()
            .setAlphabeticalIndexingAllowed(true)
            .setHeader(
                Header.Builder()
                    .setTitle("${carContext.getString(R.string.search)}: $searchQuery")
                    .setStartHeaderAction(Action.BACK)
                    .addEndHeaderAction(
                        Action.Builder()
                            .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.icon_search)).build())
                            .setOnClickListener {
                                // Leaves sectioned mode without clearing the query, so the search
                                // view comes back with the same text and the same results.
                                isSubmitted = false
                                invalidate()
                            }
                            .build()
                    )
                    .build()
            )

        if (results.isEmpty()) {
            // With no results, a single untitled section holds one row with the no-results text.
            val row = Row.Builder().setTitle(carContext.getString(R.string.empty_state_no_search_result)).build()
            val section = RowSection.Builder().addItem(row).build()
            sectionedBuilder.addSection(section)
        } else {
            // Group by first letter
            val groupedResults = results.groupBy { contact ->
                contact.name?.firstOrNull()?.uppercaseChar() ?: '#'
            }

            // Sort alphabetically
            groupedResults.toSortedMap().forEach { (letter, contactsInSection) ->
                val sectionBuilder = RowSection.Builder()
                sectionBuilder.setTitle(letter.toString())
                contactsInSection.forEach { contact ->
                    sectionBuilder.addItem(createContactRow(contact, true))
                }
                sectionedBuilder.addSection(sectionBuilder.build())
            }
        }

        return sectionedBuilder.build()
    }

    /**
     * Creates a standard UI row for a contact.
     */
    private fun createContactRow(contact: ContactItem, isIndexable: Boolean = false): Row {
        // Rows are rebuilt on every template, so the icon is looked up again each time and
        // switches from the placeholder to the avatar once loading has cached it.
        val contactId = contact.id
        val cachedIcon = iconCache[contactId]
        
        // Start loading the avatar when it isn't cached yet
        if (cachedIcon == null) {
            // The load runs in the background; the row shows the placeholder for now, and the
            // load's callback schedules the rebuild that displays the real icon.
            loadContactImage(contact)
        }

        val rowBuilder = Row.Builder()
            .setTitle(contact.name ?: "Unknown")
            .setImage(cachedIcon ?: getPlaceholderIcon(contact), 2)
            .setOnClickListener {
                // Pushing the details screen stops this one; coming back runs onStart again, which
                // reloads the contacts.
                screenManager.push(SwyxAutoContactDetailsScreen(carContext, contact))
            }

        if (isIndexable) {
            rowBuilder.setIndexable(true)
        }

        val primaryNumber = getPrimaryPhoneNumber(contact)
        // The call action is added only when a non-empty primary number exists, so contacts
        // without a number get a row with no call button.
        if (!primaryNumber.isNullOrEmpty()) {
            rowBuilder.addAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                R.drawable.call_icon_modal
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        AutoCallUtils.makeCall(primaryNumber, carContext)
                    }
                    .build()
            )
        }
        return rowBuilder.build()
    }

    private fun getContactPhoneNumbers(contact: ContactItem): List<String> {
        return when (contact) {
            is EmployeeContact -> contact.numbers?.mapNotNull { it?.number } ?: emptyList()
            is CompanyContact -> listOfNotNull(contact.mDialNumber)
            is PhonebookContact -> {
                // The JSON numbers string is read from the data map first, then from the fields
                // map. A value starting with "[" is parsed as the array written by
                // wrapLocalContactPhones; otherwise the single phonebookNumber is used if it is
                // not empty.
                val multiNumbers =
                    contact.getData(PhonebookContact.DATA_NUMBERS) ?: contact.getFieldValue(
                        PhonebookContact.DATA_NUMBERS
                    )
                if (!multiNumbers.isNullOrEmpty() && multiNumbers.startsWith("[")) {
                    PhoneNumberMapper.getPhonebookContactPhoneNumbersList(multiNumbers, carContext)
                        .mapNotNull { it.number }
                } else {
                    listOfNotNull(contact.phonebookNumber.takeIf { it.isNotEmpty() })
                }
            }

            else -> emptyList()
        }
    }

    private fun getPrimaryPhoneNumber(contact: ContactItem): String? {
        return when (contact) {
            is EmployeeContact -> contact.numbers?.firstOrNull()?.number ?: contact.number
            is CompanyContact -> contact.mDialNumber
            is PhonebookContact -> PhoneNumberHelper.resolvePhoneNumber(
                App.appContext,
                contact.phonebookNumber,
                true
            )

            else -> null
        }
    }

    private fun getPlaceholderIcon(contact: ContactItem? = null): CarIcon {
        val key = "placeholder_default"
        // The placeholder is shared by all contacts under one fixed key; until the drawn version
        // has been stored, the plain resource icon is returned.
        iconCache[key]?.let { return it }
        
        val fallbackIcon = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.bnb_icon_user)
        ).build()
        
        // The callback stores the drawn placeholder and schedules a rebuild, so rows that showed
        // the resource icon switch to it.
        AutoUIUtils.drawAvatar(carContext, null, true) { bitmap ->
            val icon = CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
            iconCache[key] = icon
            scheduleInvalidate()
        }
        
        return fallbackIcon
    }

    private fun loadContactImage(contact: ContactItem) {
        val contactId = contact.id
        // Returns early when an icon is already cached or a load for the same id is still running.
        if (iconCache.containsKey(contactId) || loadingContactIds.contains(contactId)) return

        loadingContactIds.add(contactId)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Use the stored image first, otherwise download it by fileId
                var finalFile: File? = null
                
                // Only employee contacts have an image source here: the stored file if it is
                // non-empty, otherwise a download by fileId. For other types the coroutine ends
                // without caching an icon.
                if (contact is EmployeeContact) {
                    val localFile = ImageToolsHelper.getContactImage(App.appContext, contact)
                    if (localFile.exists() && localFile.length() > 0) {
                        finalFile = localFile
                    } else {
                        contact.bitmap?.fileId?.let { fileId ->
                            finalFile = downloadEmployeeImage(contact, fileId)
                        }
                    }
                }

                val file = finalFile
                // A missing or zero-length file leaves the contact without a cached icon, so the
                // placeholder stays in place.
                if (file != null && file.exists() && file.length() > 0) {
                    AutoUIUtils.drawAvatar(carContext, BitmapFactory.decodeFile(file.absolutePath), false) { bitmap ->
                        val icon = CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
                        // The icon is cached under the contact id before the rebuild is scheduled,
                        // so the next createContactRow call finds it.
                        iconCache[contactId] = icon
                        scheduleInvalidate()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load contact image", e)
            } finally {
                // The id is removed even after a failure, so a later row build can try the load
                // again.
                loadingContactIds.remove(contactId)
            }
        }
    }

    private fun initLocalContact(contact: LocalContact): PhonebookContact {
        val phonebookContact = PhonebookContact()
        val fields = HashMap<String, String>().apply {
            // Each conversion gives the ID field a new random UUID, while the device contact's own
            // id is kept under LOCAL_CONTACT_ID.
            put(PhonebookContact.ID, UUID.randomUUID().toString())
            put(LocalContact.LOCAL_CONTACT_ID, contact.id.toString())
        }
        val data: MutableMap<String, String?> = HashMap<String, String?>().apply {
            put(PhonebookContact.DATA_FIRST_NAME, contact.name)
            put(PhonebookContact.DATA_LAST_NAME, "")
            val avatarString = contact.avatarString
            if (avatarString != null) {
                put(PhonebookContact.AVATAR, avatarString)
                put(PhonebookContact.DATA, avatarString)
            }
            put(PhonebookContact.DATA_COMPANY_NAME, contact.companyName)

            // Numbers are stored as a JSON array string, which getContactPhoneNumbers recognises
            // by its leading "[" and parses back.
            if (contact.phones.isNotEmpty()) {
                val numbers = wrapLocalContactPhones(contact.phones)
                put(PhonebookContact.DATA_NUMBERS, numbers)
            }
            if (contact.emails.isNotEmpty()) {
                // Emails go into the contact's appendices, not into the data map.
                contact.emails.forEach {
                    phonebookContact.appendices.addEmail(it)
                }
            }

        }
        phonebookContact.fields = fields
        phonebookContact.setData(data)

        return phonebookContact
    }

    /**
     * Serializes each phone and its type as wrapper objects into one JSON array string, which is
     * stored under DATA_NUMBERS.
     */
    private fun wrapLocalContactPhones(phonesList: List<LocalContactPhone>): String {
        val contactPhones = ArrayList<RecentViewModel.LocalContactPhoneWrapper>()
        for (phone in phonesList) {
            contactPhones.add(RecentViewModel.LocalContactPhoneWrapper(phone.phone, phone.type))
        }
        val gson = Gson()
        return gson.toJson(contactPhones)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Removing the pending invalidate without resetting the flag would leave isUpdatePending
        // true forever, and no batched update would ever be posted again after the screen
        // restarts.
        updateHandler.removeCallbacksAndMessages(null)
        isUpdatePending = false
    }
}
