/*
 * Provides a car-screen contact search. It merges roster users, roster groups and queues,
 * phonebook entries and local contacts according to the filter preferences, matches them against
 * the typed text, and shows either a live SearchTemplate list or, after submit, a
 * SectionedItemTemplate grouped by first letter. Search callbacks, client data updates and
 * finished avatar or pictogram renders all go through scheduleInvalidate, which collapses them
 * into one invalidate 300 ms later on the main looper. The roster and phonebook clients are
 * created and registered on start, subscribed between start and stop, and unregistered on destroy.
 * Avatars load through Coil into a CarIcon cache shared by every instance, which also holds
 * rendered placeholders.
 */
package com.ixlalio.umc.android_auto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.CarToast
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
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import com.galvevik.vera.R
import com.galvevik.vera.grid.avatar.AvatarProvider
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.PhonebookGroup
import com.galvevik.vera.grid.phonebook.PhonebookProvider
import com.galvevik.vera.grid.phonebook.clients.PhonebookGroupedClient
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.swyx.repository.SwyxCallerIdRepository
import com.ixlalio.umc.telecom.TelecomUtil
import com.ixlalio.umca.App

/**
 * Registers itself as an observer of its own lifecycle in init, so the screen's start, stop and
 * destroy events drive client registration and subscriptions.
 */
class AutoContactSearchScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    companion object {
        private const val TAG = "AutoContactSearch"
        /**
         * Lives in the companion, so it is shared by all instances and outlasts any one screen.
         * Keys are contact uuids for avatars and "placeholder_<type>" for pictograms, and this
         * class only ever adds entries.
         */
        private val iconCache = mutableMapOf<String, CarIcon>()
    }

    private var rosterClient: RosterGroupedClient? = null
    private var phonebookClient: PhonebookGroupedClient? = null
    private var searchQuery = ""
    /**
     * When true and the query is non-empty, onGetTemplate switches to the sectioned results view.
     * Typing or the header search action sets it back to false.
     */
    private var isSubmitted = false
    /**
     * Guards the handler so that at most one delayed invalidate is queued at a time.
     */
    private var isUpdatePending = false
    /**
     * Holds avatar URLs with a Coil request in flight, so repeated renders before the image
     * arrives don't enqueue the same URL again.
     */
    private val loadingUrls = mutableSetOf<String>()

    private val autoPrefs = AutoContactFiltersPrefs(carContext)

    private var contactSnapshot = listOf<PersistableModel>()
    /**
     * Per-screen map from uuid to extension, used only by text filtering. Rows call getExtension
     * directly.
     */
    private val extensionCache = mutableMapOf<String, String>()

    init {
        lifecycle.addObserver(this)
    }

    /**
     * Bound to the main looper, so the delayed invalidate runs on the main thread.
     */
    private val updateHandler = Handler(Looper.getMainLooper())

    private val searchCallback = object : SearchTemplate.SearchCallback {
        override fun onSearchTextChanged(searchText: String) {
            Log.d(TAG, "onSearchTextChanged: $searchText")
            // Only a real change of text clears the submitted state and schedules a redraw. A
            // repeated callback with the same text does nothing.
            if (searchQuery != searchText) {
                searchQuery = searchText
                isSubmitted = false
                scheduleInvalidate()
            }
        }

        // Submitting always sets isSubmitted and redraws, even when the text is unchanged, which
        // switches to the sectioned view.
        override fun onSearchSubmitted(searchText: String) {
            Log.d(TAG, "onSearchSubmitted: $searchText")
            searchQuery = searchText
            isSubmitted = true
            scheduleInvalidate()
        }
    }

    /**
     * Any change in roster or phonebook items only schedules a redraw, and the next template
     * rebuilds the list from the clients.
     */
    private val dataUpdateCallback = DataClientItemsUpdateCallback {
        scheduleInvalidate()
    }

    override fun onStart(owner: LifecycleOwner) {
        // Clients survive a stop and restart, so only the first start after creation or destroy
        // builds and registers them.
        rosterClient = rosterClient ?: RosterGroupedClient().also {
            RosterProvider.INSTANCE.register(it)
        }
        phonebookClient = phonebookClient ?: PhonebookGroupedClient().also {
            PhonebookProvider.INSTANCE.register(it)
        }
        // Subscribes on every start, paired with the unsubscribe in onStop, so the callback is
        // attached only while the screen is started.
        rosterClient?.subscribe(dataUpdateCallback)
        phonebookClient?.subscribe(dataUpdateCallback)

        // Initial build of the snapshot
        if (contactSnapshot.isEmpty()) {
            contactSnapshot = getFilteredContacts("")
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        rosterClient?.unsubscribe(dataUpdateCallback)
        phonebookClient?.unsubscribe(dataUpdateCallback)
        // Drops any queued invalidate. Resetting the flag matters: if the flag stayed true, every
        // later scheduleInvalidate would return early and the screen would never redraw again.
        updateHandler.removeCallbacksAndMessages(null)
        isUpdatePending = false
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Unregisters from the provider singletons and clears the fields so the next onStart
        // creates fresh clients.
        rosterClient?.let { RosterProvider.INSTANCE.unregister(it) }
        phonebookClient?.let { PhonebookProvider.INSTANCE.unregister(it) }
        rosterClient = null
        phonebookClient = null
    }

    /**
     * Debounces redraws. For example, keystrokes at 0 ms and 100 ms produce one invalidate at 300
     * ms, because the second call finds a request already pending.
     */
    private fun scheduleInvalidate() {
        if (!isUpdatePending) {
            isUpdatePending = true
            updateHandler.postDelayed({
                isUpdatePending = false
                invalidate()
            }, 300)
        }
    }

    override fun onGetTemplate(): Template {
        // Filtering runs only for a non-empty query. An empty query yields no rows, so the hint
        // message is shown instead.
        val filtered = if (searchQuery.isNotEmpty()) getFilteredContacts(searchQuery) else emptyList()

        // A submit with an empty query falls through to the plain search list rather than the
        // sectioned view.
        if (isSubmitted && searchQuery.isNotEmpty()) {
            return getSectionedResultsTemplate(filtered)
        }

        val itemList = ItemList.Builder()

        if (filtered.isEmpty()) {
            itemList.setNoItemsMessage(if (searchQuery.isEmpty()) "Start typing to search..." else "No results found")
        } else {
            filtered.forEach { contact ->
                val id: String = contact.uuid
                var icon = iconCache[id]

                // When no cached icon exists, the load starts now and the row shows a placeholder.
                // A successful load then caches the icon and schedules a redraw, and that redraw
                // picks up the real avatar.
                if (icon == null) {
                    // Start loading in background
                    val url = getAvatarUrl(contact)
                    if (url.isNotEmpty()) {
                        loadUserAvatar(id, url)
                    }
                }

                val presenceStatus = getPresenceText(contact) ?: ""
                val name = contact.name ?: "Unknown"
                // Captured per row for the call action. An empty extension makes the action a
                // no-op.
                val extension = getExtension(contact)

                itemList.addItem(
                    Row.Builder()
                        .setTitle(name)
                        .addText(presenceStatus)
                        .setImage(icon ?: getPlaceholderIcon(contact), Row.IMAGE_TYPE_ICON)
                        .setOnClickListener {
                            screenManager.push(AutoContactDetailsScreen(carContext, contact))
                        }
                        .addAction(
                            Action.Builder()
                                .setIcon(
                                    CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.call_icon_modal)).build()
                                )
                                .setOnClickListener {
                                    if (extension.isNotEmpty()) {
                                        startVoIPCall(extension)
                                    }
                                }
                                .build()
                        )
                        .build()
                )
            }
        }

        // Setting the initial search text keeps the typed query in the field each time the
        // template is rebuilt after invalidate.
        return SearchTemplate.Builder(searchCallback)
            .setItemList(itemList.build())
            .setHeaderAction(Action.BACK)
            .setSearchHint("Search contacts...")
            .setShowKeyboardByDefault(false)
            .setInitialSearchText(searchQuery)
            .build()
    }

    private fun getSectionedResultsTemplate(filtered: List<PersistableModel>): Template {
        val templateBuilder = SectionedItemTemplate.Builder()
        // Works together with setIndexable(true) on each row, which lets the host offer
        // alphabetical jumping across the sections.
        templateBuilder.setAlphabeticalIndexingAllowed(true)

        templateBuilder.setHeader(
            Header.Builder()
                .setTitle("Search: $searchQuery")
                .setStartHeaderAction(Action.BACK)
                .addEndHeaderAction(
                    Action.Builder()
                        .setIcon(
                            CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.icon_search)).build()
                        )
                        .setOnClickListener {
                            // Returns to the live search view with the same query still in place.
                            isSubmitted = false
                            invalidate()
                        }
                        .build()
                )
                .build()
        )

        if (filtered.isEmpty()) {
            templateBuilder.addSection(
                RowSection.Builder()
                    .addItem(Row.Builder().setTitle("No results found").build())
                    .build()
            )
            return templateBuilder.build()
        }

        // Sections are keyed by the uppercased first character, and a null or empty name goes to
        // '#'. toSortedMap orders by char code, so names "anna", "Bob" and a null name give
        // sections '#', 'A' and 'B'. Rows inside each section keep the case-insensitive name order
        // from getFilteredContacts.
        val grouped = filtered.groupBy {
            it.name?.firstOrNull()?.uppercaseChar() ?: '#'
        }.toSortedMap()

        grouped.forEach { (char, contacts) ->
            val sectionBuilder = RowSection.Builder()
            sectionBuilder.setTitle(char.toString())

            contacts.forEach { contact ->
                val id: String = contact.uuid
                var icon = iconCache[id]

                // No avatar loading is started here; an icon already loaded in the cache is used,
                // otherwise a placeholder is shown.

                val extension = getExtension(contact)
                val presenceStatus = getPresenceText(contact) ?: ""
                val name = contact.name ?: "Unknown"

                sectionBuilder.addItem(
                    Row.Builder()
                        .setTitle(name)
                        .addText(presenceStatus)
                        .setImage(icon ?: getPlaceholderIcon(contact), Row.IMAGE_TYPE_ICON)
                        .setIndexable(true)
                        .setOnClickListener {
                            screenManager.push(AutoContactDetailsScreen(carContext, contact))
                        }
                        .addAction(
                            Action.Builder()
                                .setIcon(
                                    CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.call_icon_modal)).build()
                                )
                                .setOnClickListener {
                                    if (extension.isNotEmpty()) {
                                        startVoIPCall(extension)
                                    }
                                }
                                .build()
                        )
                        .build()
                )
            }
            templateBuilder.addSection(sectionBuilder.build())
        }

        return templateBuilder.build()
    }

    /**
     * Skips the request when the contact already has an icon or the URL is in flight. When two
     * contacts share one URL, the second is skipped until the first finishes. It is then retried
     * on a later render, because only the first uuid gets the cached icon.
     */
    private fun loadUserAvatar(userId: String, avatarUrl: String) {
        // Double check to avoid multiple redundant requests
        if (iconCache.containsKey(userId) || loadingUrls.contains(avatarUrl)) return
        loadingUrls.add(avatarUrl)

        val request = ImageRequest.Builder(carContext)
            .data(avatarUrl)
            .size(128, 128)
            .allowHardware(false)
            .target(object : Target {
                override fun onSuccess(result: Drawable) {
                    try {
                        // Scales the result to 128x128 ARGB_8888 before drawAvatar turns it into
                        // the avatar bitmap that is cached.
                        val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)

                        AutoUIUtils.drawAvatar(carContext, bitmap, false) { avatarBitmap ->
                            iconCache[userId] = CarIcon.Builder(IconCompat.createWithBitmap(avatarBitmap)).build()
                            loadingUrls.remove(avatarUrl)
                            scheduleInvalidate()
                        }
                    } catch (e: Exception) {
                        // Frees the URL after a conversion failure so a later render can request
                        // it again.
                        loadingUrls.remove(avatarUrl)
                    }
                }

                override fun onStart(placeholder: Drawable?) {}
                override fun onError(error: Drawable?) {}
            })
            .build()

        Coil.imageLoader(carContext).enqueue(request)
    }

    private fun getPlaceholderIcon(contact: PersistableModel): CarIcon {
        // A non-user extension flagged both as queue and as group is treated as a queue, because
        // isQueue is checked first.
        val type = when (contact) {
            is RosterNonUserExtension ->
                if (contact.isQueue) "queue" else if (contact.isGroup) "group" else "normal"
            else -> "normal"
        }

        val cacheKey = "placeholder_$type"
        // Once the pictogram for this type is cached, it is returned without rendering again.
        iconCache[cacheKey]?.let { return it }

        val key = when (type) {
            "queue" -> PictogramKey.OtherAvatarQueue
            "group" -> PictogramKey.OtherAvatarGroup
            else -> PictogramKey.OtherAvatarDummy
        }

        // Render the pictogram placeholder and cache it once ready
        AutoUIUtils.drawAvatar(carContext, null, true, key) { bitmap ->
            iconCache[cacheKey] = CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
            scheduleInvalidate()
        }

        // Return a temporary colored circle until the pictogram is cached
        return iconCache[cacheKey] ?: run {
            val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#BD95E9")
            }
            // Center (64, 64) with radius 64 fills the 128x128 bitmap edge to edge.
            canvas.drawCircle(64f, 64f, 64f, paint)
            CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
        }
    }

    /**
     * Sources are appended in a fixed order: colleagues, groups and queues, phonebook, then local.
     * With default preferences, only colleagues are included.
     */
    private fun getFilteredContacts(query: String): List<PersistableModel> {
        val allContacts = mutableListOf<PersistableModel>()
        val rosterData = rosterClient?.get()

        // 1. Colleagues
        if (autoPrefs.getBoolean("auto_source_colleagues", true)) {
            rosterData?.users?.let { allContacts.addAll(it.filterNotNull()) }
        }

        // 2. Groups and Queues
        val showGroups = autoPrefs.getBoolean("auto_source_groups", false)
        val showQueues = autoPrefs.getBoolean("auto_source_queues", false)
        if (showGroups || showQueues) {
            // Hidden extensions are always dropped. Because of the `== true` checks, a null group
            // or queue flag counts as false.
            rosterData?.rosterNonUserExtension?.let {
                it.filterNotNull()
                    .filter { ext ->
                        if (ext.isHiddenExtension == true) return@filter false
                        (showGroups && ext.isGroup == true) || (showQueues && ext.isQueue == true)
                    }
                    .let { allContacts.addAll(it) }
            }
        }

        // 3. Phonebook (Shared/Personal)
        val showShared = autoPrefs.getBoolean("auto_source_shared", false)
        val showPersonal = autoPrefs.getBoolean("auto_source_personal", false)
        if (showShared || showPersonal) {
            // Phonebook group types decide which group IDs count as shared or personal. A contact
            // is kept if any of its group IDs is in a selected set. For example, with only shared
            // enabled, a contact in group g1 of type system_public is kept.
            val groups = PhonebookProvider.INSTANCE.get()?.groups ?: emptyList()
            val sharedGroupIds = if (showShared) {
                groups.filter { it.getValue(PhonebookGroup.TYPE) == "system_public" }
                    .map { it.getValue(PhonebookGroup.ID) }.toSet()
            } else emptySet<String?>()

            val personalGroupIds = if (showPersonal) {
                groups.filter { it.getValue(PhonebookGroup.TYPE) == "system_private" }
                    .map { it.getValue(PhonebookGroup.ID) }.toSet()
            } else emptySet<String?>()

            phonebookClient?.get()?.contacts?.let { pbContacts ->
                allContacts.addAll(pbContacts.filterNotNull().filter { contact ->
                    val groups = contact.groups ?: emptyList()
                    (showShared && groups.any { it in sharedGroupIds }) ||
                            (showPersonal && groups.any { it in personalGroupIds })
                })
            }
        }

        // 4. Local Contacts
        if (autoPrefs.getBoolean("auto_source_local", false)) {
            // The provider instance may itself be null, so local contacts are skipped silently
            // when it is absent.
            LocalContactsProvider.INSTANCE?.get()?.asPhonebookContacts?.let {
                allContacts.addAll(it.filterNotNull())
            }
        }

        // An empty query keeps every contact, otherwise match on name or extension
        val filteredList = if (query.isEmpty()) {
            allContacts
        } else {
            allContacts.filter { contact ->
                val name = contact.name ?: ""
                // The cached extension avoids recomputing extensions on every keystroke. Query
                // "12" matches extension "1234" as well as any name containing "12".
                val extension = getCachedExtension(contact)
                name.contains(query, ignoreCase = true) || extension.contains(query, ignoreCase = true)
            }
        }

        // Sort by name, case-insensitive; the full filtered list is returned
        return filteredList.sortedBy { it.name?.lowercase() ?: "" }
    }

    /**
     * Computes the extension once per uuid with getExtension and reuses it for the life of the
     * screen.
     */
    private fun getCachedExtension(contact: PersistableModel): String {
        val id: String = contact.uuid
        return extensionCache.getOrPut(id) { getExtension(contact) }
    }

    private fun getAvatarUrl(contact: PersistableModel): String {
        // Roster users read the avatar field. Phonebook contacts fall back from the field value to
        // the contact data. Any other type returns no URL, so no load is started.
        val rawAvatar = when (contact) {
            is RosterUser -> contact.getFieldValue(RosterUser.AVATAR)
            is PhonebookContact -> {
                contact.getFieldValue(PhonebookContact.AVATAR) ?: contact.getData(PhonebookContact.AVATAR)
            }
            else -> null
        }

        if (rawAvatar.isNullOrEmpty()) return ""
        val resolved = resolveAvatarUrl(rawAvatar)
        // When resolveAvatarUrl gives nothing, the raw value is turned into a download link
        // through AvatarProvider. If that provider is absent, the empty resolved string is
        // returned.
        if (resolved.isEmpty()) {
            val avatar = AvatarProvider.INSTANCE.avatar
            if (avatar != null) {
                return avatar.getAvatarDownloadLink(rawAvatar) ?: ""
            }
        }
        return resolved
    }

    /**
     * A PhonebookContact with neither extension nor phonebookNumber gives an empty string
     * here.
     */
    private fun getExtension(contact: PersistableModel): String {
        // For phonebook contacts, extension is preferred over phonebookNumber. Contacts of any
        // other type get an empty string, so their call action does nothing.
        return when (contact) {
            is RosterUser -> contact.extension ?: ""
            is RosterNonUserExtension -> contact.extension ?: ""
            is PhonebookContact -> contact.extension ?: contact.phonebookNumber ?: ""
            else -> ""
        }
    }

    private fun getPresenceText(contact: PersistableModel): String? {
        // Only roster users get a status line. Every other contact gets null, which rows render as
        // an empty text.
        val user = contact as? RosterUser ?: return null

        // 1. Bevorzige Telefon-Status (wenn jemand gerade telefoniert)
        when (user.callActivity) {
            "established", "meeting", "three_way" -> return carContext.getString(R.string.coligo_presence_busy)
        }

        // 2. Fallback auf allgemeinen Presence-Status
        return when (user.presence) {
            "online", "on-device" -> carContext.getString(R.string.presence_state_available)
            "away" -> carContext.getString(R.string.coligo_presence_away)
            "busy" -> carContext.getString(R.string.coligo_presence_busy)
            "offline" -> carContext.getString(R.string.status_message_offline)
            else -> null
        }
    }

    private fun startVoIPCall(destination: String) {
        // Blank destinations and "anonymous" are ignored without any feedback.
        if (destination.isBlank() || destination == "anonymous") return

        // When telecom is disabled by the user, a long toast is shown instead of placing a call.
        if (!TelecomUtil.isTelecomEnabledByUser()) {
            val appManager = carContext.getCarService(AppManager::class.java)
            appManager.showToast(carContext.getString(R.string.android_auto_telecom_required), CarToast.LENGTH_LONG)
            return
        }

        // Resolves the extension to a dialable number, then places the call with the caller-ID
        // hidden flag and preferred caller ID from SwyxCallerIdRepository.
        val phoneNumber = PhoneNumberHelper.resolvePhoneNumber(App.appContext, destination)

        CallsUtils.makeCall(
            null,
            phoneNumber,
            null,
            false,
            SwyxCallerIdRepository.isHidden(),
            SwyxCallerIdRepository.getPreferredCallerIdString()
        )
    }
}
