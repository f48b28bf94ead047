/*
 * Builds the car-screen list of contacts, or of favorites only, keeps it current while the screen
 * is visible, and fills row avatars lazily. Lifecycle callbacks start a load and a polling
 * coroutine. Each load runs getContacts on the IO dispatcher, which merges colleague, shared and
 * local sources according to stored filter prefs and falls back to database or in-memory caches
 * when the REST connector or token is missing or a call fails. The result replaces contactSnapshot
 * and triggers onInvalidate only when it differs. onGetTemplate reads contactSnapshot and the
 * companion's iconCache; a row without a cached icon starts loadContactImage, which fills the
 * cache and invalidates again. Screen coroutines share one SupervisorJob cancelled on destroy,
 * while the companion caches outlive instances until clearCache runs.
 */
package com.ixlalio.umc.android_auto.swyx

import android.graphics.BitmapFactory
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SectionedItemList
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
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
import com.galvevik.vera.utils.common.interfaces.ContactItem
import com.ixlalio.umc.android_auto.AutoContactFiltersPrefs
import com.ixlalio.umc.android_auto.AutoContactFiltersScreen
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel
import com.ixlalio.umc.swyx.repository.EmployeeRepository
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umc.swyx.utils.PresenceHelper
import com.ixlalio.umc.utils.Strings
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umca.App
import com.google.gson.Gson
import java.io.File
import java.util.Collections
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Contacts list screen for Android Auto. Shows contacts (or favorites only) with avatars,
 * grouped by first letter, and auto-refreshes every 10 seconds.
 */
class SwyxAutoContactsScreen(
    carContext: CarContext, 
    private val isFavoritesOnly: Boolean = false,
    private val onInvalidate: () -> Unit
) : Screen(carContext), DefaultLifecycleObserver, CoroutineScope {
    /**
     * Stays true until the first load has been applied. Together with an empty snapshot it makes
     * onGetTemplate return the spinner template. loadContacts also redraws whenever it is true,
     * even if the result equals the snapshot.
     */
    private var isLoading = true

    /**
     * Holds the source and filter toggles that getContacts reads on every load, so a change made
     * in AutoContactFiltersScreen shows up at the next refresh without rebuilding this screen.
     */
    private val autoPrefs = AutoContactFiltersPrefs(carContext)

    /**
     * Room-backed store for the contacts fetched over the network. Employee and company rows are
     * told apart by ContactType and read back by the getCached* methods when the network path
     * fails.
     */
    private val contactsRepository =
        SwyxContactsRepository(SwyxAppDatabase.getInstance(App.appContext))

    /**
     * Last list handed to the UI. It is written only inside loadContacts' coroutine on the main
     * dispatcher and read by onGetTemplate. loadContacts compares it by equals to decide whether a
     * redraw is needed.
     */
    private var contactSnapshot: List<ContactItem> = emptyList()
    /** Parent job of this screen's coroutine scope */
    private val job = SupervisorJob()

    /**
     * IDs whose avatar load is in flight. It is synchronized because entries are added on the main
     * thread in loadContactImage and removed on an IO thread in that method's finally block.
     */
    internal val loadingContactIds = Collections.synchronizedSet(mutableSetOf<String>())

    init {
        // Registers the screen as an observer of its own lifecycle, so the overridden callbacks
        // below are actually called.
        lifecycle.addObserver(this)
    }

    /**
     * With Main plus job, a plain launch runs on the main thread. The SupervisorJob parent keeps a
     * failed child, such as an image load, from cancelling the refresh loop or other loads.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreate(owner: LifecycleOwner) {
        // Nothing is loaded here. The first load starts in onStart.
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // This foreground load may show the spinner if nothing is cached yet. onResume follows
        // with a background load, and startPeriodicRefresh cancels any earlier loop, so only one
        // polling coroutine exists.
        loadContacts()
        startPeriodicRefresh()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // A background load never turns the spinner back on, so returning to this screen keeps the
        // old rows visible while fresh data arrives.
        loadContacts(isBackgroundSync = true)
        startPeriodicRefresh()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Polling stops in both onPause and onStop. A second stop is harmless because
        // stopPeriodicRefresh leaves refreshJob null.
        stopPeriodicRefresh()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        stopPeriodicRefresh()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        stopPeriodicRefresh()
        // Clearing in-flight IDs and cancelling job ends every coroutine this screen started. The
        // companion iconCache is deliberately kept for the next instance.
        loadingContactIds.clear()
        job.cancel()
    }

    /**
     * Handle of the single polling coroutine, or null when polling is stopped.
     */
    private var refreshJob: Job? = null

    private fun startPeriodicRefresh() {
        // Cancels any previous loop first, so repeated onStart and onResume calls never stack
        // several polling loops.
        stopPeriodicRefresh()
        refreshJob = launch {
            // The delay comes before the first reload because callers have just loaded. Cancelling
            // refreshJob interrupts delay, which ends the loop.
            while (isActive) {
                delay(REFRESH_INTERVAL_MS.milliseconds)
                loadContacts(isBackgroundSync = true)
            }
        }
    }

    private fun stopPeriodicRefresh() {
        refreshJob?.cancel()
        refreshJob = null
    }

    /**
     * Loads contacts on the IO dispatcher, then invalidates the UI if they changed.
     */
    fun loadContacts(isBackgroundSync: Boolean = false) {
        // Only a foreground load touches isLoading, and it becomes true only when nothing is shown
        // yet. A foreground reload with existing data keeps the old list on screen.
        if (!isBackgroundSync) {
            isLoading = contactSnapshot.isEmpty()
        }
        launch {
            // getContacts does network, database and provider work, so it runs on IO. The result
            // is applied back on Main, where onGetTemplate also reads contactSnapshot.
            val result = withContext(Dispatchers.IO) {
                getContacts()
            }
            // Example: the first load returns an empty list. Equality alone would skip the redraw
            // because the snapshot is also empty, but isLoading forces it, replacing the spinner
            // with "No contacts found". Overlapping loads can each apply their result, and the one
            // finishing last wins.
            if (contactSnapshot != result || isLoading) {
                contactSnapshot = result
                isLoading = false
                onInvalidate()
            }
        }
    }

    /**
     * Fetches contacts based on active filters.
     */
    private suspend fun getContacts(): List<ContactItem> {
        // The online-only toggle applies in both modes. The source toggles and the favourites
        // toggle apply only in the full contacts mode below.
        val filterOnlineOnly = autoPrefs.getBoolean("auto_filter_online", false)
        if (isFavoritesOnly) {
            val favorites = fetchFavorites()
            val onlinePresenceList = fetchPresenceList()
            val finalFavorites = if (filterOnlineOnly) PresenceHelper.filterFavouriteOnlineUsers(onlinePresenceList, favorites) else favorites
            // A favorite with an employee record is shown as that EmployeeContact. Any other
            // favorite becomes a CompanyContact built from its number, label and favoriteId.
            return finalFavorites.map { favorite ->
                favorite.employee ?: CompanyContact(mDialNumber = favorite.number, mName = favorite.label, mContactId = favorite.favoriteId.toLong())
            }.sortedBy { it.name }
        }

        val contacts = mutableListOf<ContactItem>()
        
        val filterFavs = autoPrefs.getBoolean("auto_filter_favourites", false)

        // Colleagues default to on, while shared and local sources default to off, so fresh prefs
        // give an employee-only list.
        if (autoPrefs.getBoolean("auto_source_colleagues", true)) {
            contacts.addAll(fetchEmployeeContacts())
        }
        
        if (autoPrefs.getBoolean("auto_source_shared", false)) {
            contacts.addAll(fetchCompanyContacts())
        }
        
        // Local contacts need both the contacts permission and the toggle. The provider list is
        // read while holding the provider's lock, and a missing provider or list adds nothing.
        if (Permission.checkContactsPermission(App.appContext) && autoPrefs.getBoolean("auto_source_local", false)) {
            val localContactsRaw: List<LocalContact> = LocalContactsProvider.INSTANCE?.get()?.let { lcp ->
                synchronized(lcp) { lcp.getContactList()?.filterNotNull()?.toList() }
            } ?: emptyList()
            for (lc in localContactsRaw) {
                contacts.add(initLocalContact(lc))
            }
        }

        // distinctBy keeps the first entry for each id in insertion order. When ids collide, a
        // colleague entry beats a shared one, and a shared one beats a local one.
        val uniqueContacts = contacts.distinctBy { it.id }

        // When on, only EmployeeContact entries that PresenceHelper reports online survive. Shared
        // and local contacts are removed entirely.
        val filteredContacts = if (filterOnlineOnly) {
            val onlinePresenceList = fetchPresenceList()
            val onlineEmployees = PresenceHelper.filterOnlineUsers(onlinePresenceList, uniqueContacts.filterIsInstance<EmployeeContact>())
            uniqueContacts.filter { it is EmployeeContact && onlineEmployees.contains(it) }
        } else {
            uniqueContacts
        }

        // If the favorites list comes back empty, for example none are set or the fetch failed
        // with an empty cache, the filter is skipped and all contacts are shown.
        val finalContacts = if (filterFavs) {
            val favorites = fetchFavorites()
            if (favorites.isNotEmpty()) {
                filteredContacts.filter { contact -> isContactFavorite(contact, favorites) }
            } else {
                filteredContacts
            }
        } else {
            filteredContacts
        }

        // sortedBy puts null names first and then sorts by case-sensitive string order.
        // onGetTemplate regroups the rows by letter anyway.
        return finalContacts.sortedBy { it.name }
    }

    /**
     * Polls SwyxLoginManager.restConnector up to 5 times, one second apart, so a caller can wait
     * about 5 seconds while login finishes. Only a successful non-null response updates
     * cachedFavorites. Every other outcome returns the last cached list, which is empty if nothing
     * was cached yet.
     */
    private suspend fun fetchFavorites(): List<SwyxFavorite> {
        return try {
            val token = SessionManager(App.appContext).getAccessToken()
            var restConnector = SwyxLoginManager.restConnector
            var retries = 0
            while (restConnector == null && retries < 5) {
                delay(1000.milliseconds)
                restConnector = SwyxLoginManager.restConnector
                retries++
            }
            if (token != null && restConnector != null) {
                val response = restConnector.getFavorites(token)
                val list = response?.body()
                if (response != null && response.isSuccessful && list != null) {
                    cachedFavorites = list // Salvăm în cache
                    list
                } else {
                    cachedFavorites // Eșec fallback la cache
                }
            } else {
                cachedFavorites // Fără conexiune/token -> fallback
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch favorites, using cached", e)
            cachedFavorites // Excepție (timeout etc.) -> fallback
        }
    }

    /**
     * Uses the same wait-then-fallback pattern as fetchFavorites, but for presence. A successful
     * response refreshes cachedPresence, which getPresenceText reads synchronously during
     * rendering.
     */
    private suspend fun fetchPresenceList(): List<com.galvevik.vera.swyx.entity.data.SwyxContactPresenceDto> {
        return try {
            val token = SessionManager(App.appContext).getAccessToken()
            var restConnector = SwyxLoginManager.restConnector
            var retries = 0
            while (restConnector == null && retries < 5) {
                delay(1000.milliseconds)
                restConnector = SwyxLoginManager.restConnector
                retries++
            }
            if (token != null && restConnector != null) {
                val response = restConnector.getPresenceForEmployees(token, 0L)
                val list = response.body()?.list
                if (response.isSuccessful && list != null) {
                    cachedPresence = list
                    list
                } else {
                    cachedPresence
                }
            } else {
                cachedPresence
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch employee presence, using cached", e)
            cachedPresence
        }
    }

    /**
     * Returns a subtitle only in favorites mode and only for employees. Priority runs from custom
     * status text with placeholders replaced, then a Busy line state, then the presence option. An
     * unknown option gives null and no text.
     */
    private fun getPresenceText(contact: ContactItem): String? {
        if (isFavoritesOnly && contact is EmployeeContact) {
            val presenceContact = PresenceHelper.findCustomPresenceForUser(contact.employeeId, cachedPresence)
            val statusText = presenceContact?.presenceState?.statusText
            if (!statusText.isNullOrEmpty()) {
                return Strings.replacePlaceholder(statusText, carContext)
            }

            val blf = PresenceHelper.findBLFForUser(contact.employeeId, cachedPresence)
            if (blf == com.ixlalio.umc.swyx.model.SwyxBLFOption.Busy) {
                return carContext.getString(com.galvevik.vera.R.string.status_message_call)
            }

            val presence = PresenceHelper.findPresenceForUser(contact.employeeId, cachedPresence)
            return when (presence) {
                com.ixlalio.umc.swyx.model.SwyxPresenceOption.Away -> carContext.getString(com.galvevik.vera.R.string.coligo_presence_appear_away)
                com.ixlalio.umc.swyx.model.SwyxPresenceOption.DoNotDisturb -> carContext.getString(com.galvevik.vera.R.string.swyx_presence_do_not_disturb)
                com.ixlalio.umc.swyx.model.SwyxPresenceOption.Offline -> carContext.getString(com.galvevik.vera.R.string.status_message_offline)
                com.ixlalio.umc.swyx.model.SwyxPresenceOption.Available -> carContext.getString(com.galvevik.vera.R.string.presence_state_available)
                else -> null
            }
        }
        return null
    }

    /**
     * Employees match on employeeId and company contacts on a label equal to their name. Local
     * contacts are looked up by the provider id stored under LOCAL_CONTACT_ID. Any exception on
     * that path counts as not a favorite.
     */
    private fun isContactFavorite(contact: ContactItem, favorites: List<com.galvevik.vera.swyx.entity.model.SwyxFavorite>): Boolean {
        if (contact is EmployeeContact) {
            return favorites.any { it.employee?.employeeId == contact.employeeId }
        }
        if (contact is CompanyContact) {
            return favorites.any { it.label == contact.mName }
        }
        if (contact is PhonebookContact) {
            try {
                val localId = contact.fields[LocalContact.LOCAL_CONTACT_ID]?.toLongOrNull()
                if (localId != null) {
                    return LocalContactsProvider.INSTANCE.get().isFavorite(localId)
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
        return false
    }

    /**
     * Requests the list from offset 0 with a limit of 100000 and an empty string argument. An
     * empty or unsuccessful response is handled like a failure and served from the database cache.
     */
    private suspend fun fetchEmployeeContacts(): List<EmployeeContact> {
        return try {
            val token = SessionManager(App.appContext).getAccessToken()
            var restConnector = SwyxLoginManager.restConnector
            var retries = 0
            while (restConnector == null && retries < 5) {
                delay(1000.milliseconds)
                restConnector = SwyxLoginManager.restConnector
                retries++
            }
            if (token != null && restConnector != null) {
                val response = restConnector.getEmployeeList(0L, 100000L, "", token)
                val contacts = response.body()
                if (response.isSuccessful && !contacts.isNullOrEmpty()) {
                    
                    // Salvăm body-ul complet în DB pentru cache
                    val contactsToCache = contacts.map { contact ->
                        val numbers = contact.numbers?.mapNotNull { num ->
                            val number = num?.number
                            // A number entry missing either its number or its type is dropped from
                            // the cached row.
                            val type = num?.type
                            if (number != null && type != null) {
                                ContactNumber(number, type)
                            } else null
                        } ?: emptyList()
                        val imageFile = com.ixlalio.umc.swyx.utils.ImageToolsHelper.getContactImage(App.appContext, contact)
                        // The avatar column stores a local image path when that file exists and is
                        // non-empty, otherwise the remote fileId, otherwise "".
                        // getCachedEmployeeContacts later puts this value into
                        // ContactBitmap.fileId, and downloadEmployeeImage also tries it as a file
                        // path.
                        val finalAvatar = if (imageFile.exists() && imageFile.length() > 0) {
                            imageFile.absolutePath
                        } else {
                            contact.bitmap?.fileId ?: ""
                        }
                        // Positional arguments: id, name, two empty strings, avatar, numbers,
                        // Employee type and chat user id.
                        SwyxContactEntity(
                            contact.employeeId,
                            contact.displayName ?: "",
                            "",
                            "",
                            finalAvatar,
                            numbers,
                            ContactType.Employee,
                            contact.chatUserId
                        )
                    }
                    contactsRepository.saveContactsToCache(contactsToCache)
                    
                    // Replaces the shared EmployeeRepository list with the fresh response, so
                    // other code reading it sees the same employees as this screen.
                    EmployeeRepository.employees.clear()
                    EmployeeRepository.employees.addAll(contacts)
                    contacts
                } else {
                    getCachedEmployeeContacts() // Fallback dacă API-ul dă eroare
                }
            } else {
                getCachedEmployeeContacts() // Fallback dacă nu avem conexiune/token
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch employee contacts, falling back to cache", e)
            getCachedEmployeeContacts() // Fallback dacă apare o excepție (ex: lost connection)
        }
    }

    /**
     * Rebuilds EmployeeContact objects from cached rows. An empty avatar gives a null bitmap, so
     * loadContactImage has nothing to load for that contact.
     */
    private suspend fun getCachedEmployeeContacts(): List<EmployeeContact> {
        val cached = contactsRepository.getCachedContactsByType(ContactType.Employee)
        return cached.map { e ->
            val bitmap = if (e.avatar.isNotEmpty()) ContactBitmap(fileId = e.avatar) else null
            EmployeeContact(
                employeeId = e.id,
                displayName = e.name,
                numbers = e.numbers,
                bitmap = bitmap,
            )
        }
    }

    /**
     * Uses the same connector wait and cache fallback as fetchEmployeeContacts for the shared
     * phonebook. Each entry is cached with its single dial number, and a missing contact id is
     * stored as -1.
     */
    private suspend fun fetchCompanyContacts(): List<CompanyContact> {
        return try {
            val token = SessionManager(App.appContext).getAccessToken()
            var restConnector = SwyxLoginManager.restConnector
            var retries = 0
            while (restConnector == null && retries < 5) {
                delay(1000.milliseconds)
                restConnector = SwyxLoginManager.restConnector
                retries++
            }
            if (token != null && restConnector != null) {
                val response = restConnector.getContactList(0L, token)
                val contacts = response.body()?.mPhonebookList
                if (response.isSuccessful && !contacts.isNullOrEmpty()) {
                    
                    // Save full list into the database for fallback
                    val contactsToCache = contacts.map { contact ->
                        val numbers = contact.mDialNumber?.let {
                            // The shared phonebook gives one dial number per entry, so it is
                            // cached with a null type.
                            listOf(ContactNumber(it, null))
                        } ?: emptyList()
                        SwyxContactEntity(
                            contact.mContactId ?: -1L,
                            contact.mName ?: "",
                            "",
                            "",
                            "",
                            numbers,
                            ContactType.Company,
                            ""
                        )
                    }
                    contactsRepository.saveContactsToCache(contactsToCache)
                    
                    contacts
                } else {
                    getCachedCompanyContacts() // Fallback
                }
            } else {
                getCachedCompanyContacts() // Fallback
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch company contacts, falling back to cache", e)
            getCachedCompanyContacts() // Fallback
        }
    }

    /**
     * Only the first cached number is restored, which matches the single number saved by
     * fetchCompanyContacts.
     */
    private suspend fun getCachedCompanyContacts(): List<CompanyContact> {
        val cached = contactsRepository.getCachedContactsByType(ContactType.Company)
        return cached.map { e ->
            CompanyContact(
                mContactId = e.id,
                mName = e.name,
                mDialNumber = e.numbers.firstOrNull()?.number
            )
        }
    }

    override fun onGetTemplate(): Template {
        val headerTitle = carContext.getString(
            if (isFavoritesOnly) com.galvevik.vera.R.string.favourites else com.galvevik.vera.R.string.contacts
        )
        // Shows the spinner only while the first load is pending and nothing has been shown
        // before.
        if (isLoading && contactSnapshot.isEmpty()) {
            return ListTemplate.Builder()
                .setLoading(true)
                .setHeader(Header.Builder().setTitle(headerTitle).build())
                .build()
        }

        // Group contacts by first letter
        val grouped = linkedMapOf<Char, MutableList<ContactItem>>()
        for (contact in contactSnapshot) {
            val name = contact.name
            // A null or empty name goes under '#'. Example: names "anna", "Bob" and null give keys
            // 'A', 'B' and '#', and toSortedMap later orders them '#', 'A', 'B', because '#' sorts
            // before letters and digits.
            val firstChar = name?.firstOrNull()?.uppercaseChar() ?: '#'
            grouped.getOrPut(firstChar) { mutableListOf() }.add(contact)
        }

        // One sectioned list per letter (the served car library, 1.7.0, takes no
        // SectionedItemTemplate as tab contents)
        return ListTemplate.Builder()
            .setHeader(Header.Builder()
                .setTitle(headerTitle)
                .setStartHeaderAction(Action.APP_ICON)
                .addEndHeaderAction(Action.Builder()
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext,
                            com.galvevik.vera.R.drawable.bnb_icon_settings)).build())
                    .setOnClickListener { }
                    .build())
                .build())
            .addAction(Action.Builder()
                .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext,
                        com.galvevik.vera.R.drawable.icon_search)).build())
                .setBackgroundColor(CarColor.PRIMARY)
                .setOnClickListener { screenManager.push(SwyxAutoContactSearchScreen(carContext)) }
                .build())
            .apply {
                // The filter-source action appears only in the full contacts mode, because
                // favorites mode ignores those prefs.
                if (!isFavoritesOnly) {
                    addAction(Action.Builder()
                        .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext,
                                com.galvevik.vera.R.drawable.icon_action_filter_source)).build())
                        .setBackgroundColor(CarColor.SECONDARY)
                        .setOnClickListener {
                            screenManager.push(AutoContactFiltersScreen(carContext))
                        }
                        .build())
                }
            }
            .apply {
                // After loading, an empty snapshot produces a single placeholder row instead of
                // sections.
                if (contactSnapshot.isEmpty()) {
                    setSingleList(
                        ItemList.Builder()
                            .addItem(
                                Row.Builder()
                                    .setTitle("No contacts found")
                                    .build()
                            )
                            .build()
                    )
                } else {
                    // Each letter becomes one section, with the letter as its header.
                    for ((letter, contacts) in grouped.toSortedMap()) {
                        addSectionedList(SectionedItemList.create(
                            ItemList.Builder()
                                .apply {
                                    for (contact in contacts) {
                                        val contactId = contact.id
                                        // On a cache hit the avatar is ready. On a miss a
                                        // background load starts and the placeholder is shown this
                                        // time; when the load stores an icon and calls
                                        // onInvalidate, the rebuilt row finds it in the cache.
                                        val avatarIcon = iconCache[contactId] ?: run {
                                            // Fetch in background
                                            loadContactImage(contact)
                                            // Return placeholder immediately
                                            getPlaceholderIcon(contact)
                                        }

                                        addItem(
                                            Row.Builder()
                                                .setTitle(contact.name ?: "Unknown")
                                                .setImage(
                                                    avatarIcon,
                                                    Row.IMAGE_TYPE_LARGE
                                                )
                                                .setIndexable(true)
                                                .setOnClickListener {
                                                    // Push contact detail screen
                                                    val detailScreen =
                                                        SwyxAutoContactDetailsScreen(
                                                            carContext, contact
                                                        )
                                                    screenManager.push(detailScreen)
                                                }
                                                .addAction(
                                                    Action.Builder()
                                                        .setIcon(
                                                            CarIcon.Builder(
                                                                IconCompat.createWithResource(
                                                                    carContext,
                                                                    com.galvevik.vera.R.drawable.call_icon_modal
                                                                )
                                                            ).build()
                                                        )
                                                        .setOnClickListener {
                                                            // The number depends on the contact type: an
                                                            // employee's first number, a company contact's dial
                                                            // number, or a phonebook number resolved through
                                                            // PhoneNumberHelper. A null or empty result makes
                                                            // the call button do nothing.
                                                            val numberToCall = when (contact) {
                                                                is EmployeeContact -> contact.numbers?.firstOrNull()?.number
                                                                is CompanyContact -> contact.mDialNumber
                                                                is com.galvevik.vera.grid.phonebook.PhonebookContact -> {
                                                                    com.galvevik.vera.swyx.tools.PhoneNumberHelper.resolvePhoneNumber(
                                                                        App.appContext,
                                                                        contact.phonebookNumber,
                                                                        true
                                                                    )
                                                                }
                                                                else -> null
                                                            }
                                                            if (!numberToCall.isNullOrEmpty()) {
                                                                AutoCallUtils.makeCall(numberToCall, carContext)
                                                            }
                                                        }
                                                        .build()
                                                )
                                                .apply {
                                                    // The presence subtitle is added only in favorites
                                                    // mode, which is also the only mode where
                                                    // getPresenceText returns text.
                                                    if (isFavoritesOnly) {
                                                        val presenceText = getPresenceText(contact)
                                                        if (!presenceText.isNullOrEmpty()) {
                                                            addText(presenceText)
                                                        }
                                                    }
                                                }
                                                .build()
                                        )
                                    }
                                }
                                .build(), letter.toString()
                        ))
                    }
                }
            }
            .build()
    }

    /**
     * Returns the generated default avatar once it has been cached. Until then it returns the
     * bundled user icon and asks AutoUIUtils to draw one. That one is cached under a fixed key in
     * the same map as contact ids, so every row shares it.
     */
    private fun getPlaceholderIcon(contact: ContactItem? = null): CarIcon {
        val placeholderKey = "placeholder_default"
        iconCache[placeholderKey]?.let { return it }

        val defaultIcon = CarIcon.Builder(
            IconCompat.createWithResource(carContext, com.galvevik.vera.R.drawable.bnb_icon_user)
        ).build()

        AutoUIUtils.drawAvatar(carContext, null, true) { bitmap ->
            val generatedIcon = CarIcon.Builder(
                IconCompat.createWithBitmap(bitmap)
            ).build()
            iconCache[placeholderKey] = generatedIcon
            // The cached icon becomes visible only on the next template build, so an invalidate is
            // queued on the main thread through this screen's scope.
            launch(Dispatchers.Main) { onInvalidate() }
        }

        return defaultIcon
    }

    /**
     * Converts a provider LocalContact into the PhonebookContact form used by the rest of the
     * list, with identifiers in fields and display data in the data map.
     */
    private fun initLocalContact(localContact: LocalContact): PhonebookContact {
        val contact = PhonebookContact()
        val fields = HashMap<String, String>()
        val data = HashMap<String, String?>()
        // A new random UUID is assigned on every call, so the same local contact gets a different
        // id on each load.
        fields[PhonebookContact.ID] = UUID.randomUUID().toString()
        // The provider's own id is kept here. isContactFavorite reads it back to ask the provider
        // about favorite status.
        fields[LocalContact.LOCAL_CONTACT_ID] = localContact.id.toString()

        data[PhonebookContact.DATA_FIRST_NAME] = localContact.name
        data[PhonebookContact.DATA_LAST_NAME] = ""
        localContact.avatarString?.let {
            // The avatar string is stored under both AVATAR and DATA.
            data[PhonebookContact.AVATAR] = it
            data[PhonebookContact.DATA] = it
        }
        data[PhonebookContact.DATA_COMPANY_NAME] = localContact.companyName
        val phones = localContact.phones
        if (phones.isNotEmpty()) {
            // Phones are stored as a Gson JSON array of RecentViewModel.LocalContactPhoneWrapper
            // objects (phone and type), in the format that data key carries.
            data[PhonebookContact.DATA_NUMBERS] = wrapLocalContactPhones(phones)
        }

        val emails = localContact.emails
        if (emails.isNotEmpty()) {
            for (email in emails) {
                contact.appendices.addEmail(email)
            }
        }

        contact.fields = fields
        contact.setData(data)
        return contact
    }

    private fun wrapLocalContactPhones(phonesList: List<LocalContactPhone>): String {
        val localContactPhonesList = ArrayList<RecentViewModel.LocalContactPhoneWrapper>()
        for (localContactPhone in phonesList) {
            localContactPhonesList.add(RecentViewModel.LocalContactPhoneWrapper(localContactPhone.phone, localContactPhone.type))
        }
        return Gson().toJson(localContactPhonesList)
    }

    /**
     * Loads contact avatar in background.
     * Uses a loading guard to prevent duplicate loads from concurrent requests.
     */
    private fun loadContactImage(contact: ContactItem) {
        val contactId = contact.id
        // Skips ids that already have an icon or are loading. The check and add run on the main
        // thread during onGetTemplate. Only employees with a non-empty fileId can produce an icon,
        // so other contacts are checked again on later renders.
        if (iconCache.containsKey(contactId) || loadingContactIds.contains(contactId)) return
        loadingContactIds.add(contactId)

        launch(Dispatchers.IO) {
            try {
                if (contact is EmployeeContact) {
                    val fileId = contact.bitmap?.fileId
                    if (!fileId.isNullOrEmpty()) {
                        val imageFile = downloadEmployeeImage(contact, fileId)
                        val bitmap = imageFile?.let { BitmapFactory.decodeFile(it.absolutePath) }
                        if (bitmap != null) {
                            // The icon is stored before invalidating, so the rebuilt template
                            // finds it instead of the placeholder.
                            iconCache[contactId] = CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
                            withContext(Dispatchers.Main) { onInvalidate() }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load contact image", e)
            } finally {
                // Runs on success, failure and a null decode alike, so a later render can retry
                // this id.
                loadingContactIds.remove(contactId)
            }
        }
    }

    /**
     * Resolves the employee image file on the IO dispatcher.
     */
    internal suspend fun downloadEmployeeImage(employeeContact: EmployeeContact, fileId: String): File? {
        // Prefers the image file from ImageToolsHelper. Otherwise it tries fileId as a file path,
        // and returns null when neither file exists with a non-zero length.
        return withContext(Dispatchers.IO) {
            val imageFile = ImageToolsHelper.getContactImage(App.appContext, employeeContact)
            if (imageFile.exists() && imageFile.length() > 0L) {
                imageFile
            } else {
                File(fileId).takeIf { it.exists() && it.length() > 0L }
            }
        }
    }

    /**
     * Companion state is shared by every instance, so the contacts and favorites screens reuse
     * each other's avatars, favorites and presence.
     */
    companion object {
        private const val TAG = "SwyxAutoContactsScreen"

        /** Auto-refresh interval in milliseconds */
        private const val REFRESH_INTERVAL_MS = 10_000L

        /**
         * Clears the static avatar, favorites and presence caches.
         */
        fun clearCache() {
            // Clears the avatars, including the generated placeholder, and the favorites and
            // presence fallbacks, so the next fetch failure yields empty lists.
            iconCache.clear()
            cachedFavorites = emptyList()
            cachedPresence = emptyList()
        }

        /**
         * In-memory icon cache: contactId -> CarIcon.
         */
        private val iconCache: MutableMap<String, CarIcon> =
            Collections.synchronizedMap(LinkedHashMap<String, CarIcon>())

        /**
         * Last successful favorites response, or empty. fetchFavorites returns it whenever the
         * network path fails.
         */
        private var cachedFavorites: List<SwyxFavorite> = emptyList()

        /**
         * Last successful presence list, or empty. fetchPresenceList refreshes it, and
         * getPresenceText reads it while rows are built.
         */
        private var cachedPresence: List<SwyxContactPresenceDto> = emptyList()
    }
}
