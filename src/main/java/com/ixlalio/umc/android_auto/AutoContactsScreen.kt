/*
 * Shows the phone's contacts as an alphabetical, sectioned list on a car display, either all
 * contacts, only those whose name starts with one letter, or only favourites. The screen watches
 * its own lifecycle: onStart registers grouped roster and phonebook clients and subscribes to
 * roster changes, onResume starts a background load, onStop unsubscribes, and onDestroy
 * unregisters the clients and cancels all coroutines. getContacts merges roster users, group and
 * queue extensions, phonebook entries and device contacts according to saved filter preferences,
 * then filters and sorts them into contactSnapshot. onGetTemplate renders that snapshot, and
 * avatar downloads and finished loads feed back through a debounced requestInvalidate that
 * rebuilds the template.
 */
package com.ixlalio.umc.android_auto

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.RowSection
import androidx.car.app.model.SectionedItemTemplate
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.target.Target
import com.galvevik.vera.R
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.avatar.AvatarProvider
import com.galvevik.vera.grid.data.DataClientInsertCallback
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.PhonebookGroup
import com.galvevik.vera.grid.phonebook.PhonebookProvider
import com.galvevik.vera.grid.phonebook.clients.PhonebookGroupedClient
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.phonebook.local.LocalContactPhone
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.grid.roster.RosterGroup
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umca.App
import com.google.gson.Gson
import java.util.HashMap
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * selectedLetter limits rows to names starting with that letter and is ignored when
 * isFavoritesOnly is true; onInvalidate, when given, is called instead of this screen's own
 * invalidate().
 */
class AutoContactsScreen(
    carContext: CarContext,
    private val selectedLetter: String? = null, // "A", "B", etc. or null for All
    private val isFavoritesOnly: Boolean = false,
    private val onInvalidate: (() -> Unit)? = null,
) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * iconCache lives in the companion, so every instance of this screen shares it; keys are
     * contact uuids for downloaded avatars and "placeholder_<kind>" for drawn placeholders, and
     * entries stay until clearCache() is called.
     */
    companion object {
        private const val TAG = "AutoContactsScreen"
        private val iconCache = mutableMapOf<String, CarIcon>()
        fun clearCache() {
            iconCache.clear()
        }
    }

    /**
     * Holds the source and filter switches read by getContacts, such as "auto_source_local" or
     * "auto_filter_online".
     */
    private val autoPrefs = AutoContactFiltersPrefs(carContext)
    private var rosterClient: RosterGroupedClient? = null
    private var phonebookClient: PhonebookGroupedClient? = null
    /**
     * Keyed by avatar URL rather than by contact, so two contacts sharing one URL start only one
     * download at a time.
     */
    private val loadingAvatars = mutableSetOf<String>()

    // Internal state — we drive our own loading
    private var contactSnapshot = listOf<PersistableModel>()
    /**
     * True until the first load finishes; onGetTemplate shows the spinner only while this is true
     * and the snapshot is still empty.
     */
    private var isLoading = true  // Start as loading
    private var loadJob: Job? = null

    /**
     * Registering the screen as its own observer is what makes the onStart, onResume, onStop and
     * onDestroy overrides below run.
     */
    init { lifecycle.addObserver(this) }
    override fun onCreate(owner: LifecycleOwner) { super.onCreate(owner) }
    override fun onPause(owner: LifecycleOwner) { super.onPause(owner) }

    /** Scope for async work, cancelled in onDestroy */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Debounced invalidate: waits 600ms after the last call so that a
     * sequence like [avatar update, loading=true, loading=false] only
     * fires one invalidate instead of three.
     */
    private var invalidateJob: Job? = null
    /**
     * For example, calls at 0, 200 and 500 ms cancel the earlier jobs, so only the last one fires,
     * at 1100 ms.
     */
    private fun requestInvalidate() {
        invalidateJob?.cancel()
        invalidateJob = scope.launch {
            delay(600.milliseconds)
            // Guards against invalidating after onDestroy, since a delayed job could otherwise
            // outlive the screen.
            if (!isScreenDestroyed) {
                onInvalidate?.invoke() ?: invalidate()
            }
        }
    }

    private var isScreenDestroyed = false

    /**
     * Clients are created and registered only once per screen, so a stop/start cycle reuses them
     * and only the subscriptions are added again; onStop removes exactly these two callbacks.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (rosterClient == null) {
            rosterClient = RosterGroupedClient()
            RosterProvider.INSTANCE.register(rosterClient!!)
        }
        if (phonebookClient == null) {
            phonebookClient = PhonebookGroupedClient()
            PhonebookProvider.INSTANCE.register(phonebookClient!!)
        }
        rosterClient?.apply {
            subscribe(rosterInsertCallback)
            subscribe(rosterUpdateCallback)
        }
    }

    /**
     * Every return to the foreground reloads, but loadContacts drops the call if a load is still
     * running.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        loadContacts() // Re-trigger the guarded loader
    }

    /**
     * Guarded contact loader. Reads contacts via getContacts() on the IO
     * dispatcher and calls requestInvalidate() when done so the loading
     * state is cleared.
     */
    private fun loadContacts() {
        // Don't start another load if one is already in progress
        if (loadJob?.isActive == true) return
        // Only show loading on the very first load. If we already have a snapshot,
        // keep showing it while we refresh in the background.
        isLoading = contactSnapshot.isEmpty()
        // getContacts reads preferences and provider lists, so it runs on the IO dispatcher, and
        // the snapshot and flag are written back on the main dispatcher that the scope uses.
        loadJob = scope.launch {
            val loaded = withContext(Dispatchers.IO) { getContacts() }
            contactSnapshot = loaded
            isLoading = false
            // Goes through the debounced path, so an avatar update arriving at the same moment
            // causes only one rebuild.
            requestInvalidate()
        }
        // Trigger a roster refresh
        try {
            // Runs synchronously on the calling thread after the load is launched; any exception
            // from obtaining the grid is only logged, so a failed refresh never stops the contact
            // load.
            val grid = GridProvider.INSTANCE.obtain(App.appContext)
            grid.rosterManager.roster // Trigger a refresh
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Roster sync error", e)
        }
    }

    /**
     * Item updates reload only in favourites mode, which is the only mode that shows presence
     * text; the extra requestInvalidate is merged with the load's own by the debounce.
     */
    private val rosterUpdateCallback = DataClientItemsUpdateCallback {
        if (isFavoritesOnly) {
            loadContacts()
            requestInvalidate()
        }
    }

    /**
     * A new roster item can change any list, so inserts always reload regardless of mode.
     */
    private val rosterInsertCallback = DataClientInsertCallback {
        loadContacts()
        requestInvalidate()
    }

    override fun onStop(owner: LifecycleOwner) {
        rosterClient?.apply {
            unsubscribe(rosterInsertCallback)
            unsubscribe(rosterUpdateCallback)
        }
    }

    /**
     * The flag is set before the jobs are cancelled so that any invalidate job still running skips
     * its call; clients are unregistered and nulled so nothing holds this screen after
     * destruction.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        isScreenDestroyed = true
        loadJob?.cancel()
        invalidateJob?.cancel()
        rosterClient?.let { RosterProvider.INSTANCE.unregister(it) }
        phonebookClient?.let { PhonebookProvider.INSTANCE.unregister(it) }
        rosterClient = null
        phonebookClient = null
        scope.cancel()
    }

    /**
     * Favourites mode opens every source block so that the favourite filter later sees all
     * candidates; each source is copied out under a lock on its container before filtering.
     */
    private fun getContacts(): List<PersistableModel> {
        val list = mutableListOf<PersistableModel>()
        
        val filterOnline = autoPrefs.getBoolean("auto_filter_online", false)
        val filterFavs = isFavoritesOnly || autoPrefs.getBoolean("auto_filter_favourites", false)

        // 2. Roster Sources
        val roster = rosterClient?.get()
        val colleagues = roster?.let {
            // Snapshotting inside synchronized gives a stable copy, so later filtering is not
            // affected by the client changing its list meanwhile.
            synchronized(it) { it.users?.filterNotNull()?.toList() ?: emptyList() }
        } ?: emptyList()
        
        if (autoPrefs.getBoolean("auto_source_colleagues", true) || isFavoritesOnly) {
            list.addAll(colleagues)
        }
        
        val groupsAndQueues = if (autoPrefs.getBoolean("auto_source_groups", false) || 
                                  autoPrefs.getBoolean("auto_source_queues", false) || 
                                  isFavoritesOnly) {
            val extensions = roster?.let {
                synchronized(it) { it.rosterNonUserExtension?.filterNotNull()?.toList() ?: emptyList() }
            } ?: emptyList()
            // Favourites mode only opens this block; each extension still needs the matching
            // groups or queues preference, and hidden extensions are always dropped.
            extensions.filter { ex ->
                !ex.isHiddenExtension && (
                    (autoPrefs.getBoolean("auto_source_groups", false) && ex.isGroup) ||
                    (autoPrefs.getBoolean("auto_source_queues", false) && ex.isQueue))
            }
        } else emptyList()
        list.addAll(groupsAndQueues)

        // 3. Phonebook Sources
        val phonebook = phonebookClient?.get()
        val phonebookGroups = phonebook?.groups ?: emptyList<PhonebookGroup>()
        val sharedPhonebook = if (autoPrefs.getBoolean("auto_source_shared", false) || 
                                  autoPrefs.getBoolean("auto_source_personal", false) || 
                                  isFavoritesOnly) {
            // Group ids are split by the TYPE value "system_public" (shared) or "system_private"
            // (personal); a contact qualifies if any of its group ids falls in an enabled set.
            val publics = phonebookGroups.filter { it.getValue(PhonebookGroup.TYPE) == "system_public" }.map { it.getValue(PhonebookGroup.ID) }.toSet()
            val privates = phonebookGroups.filter { it.getValue(PhonebookGroup.TYPE) == "system_private" }.map { it.getValue(PhonebookGroup.ID) }.toSet()
            val phonebookContacts = phonebook?.let {
                synchronized(it) { it.contacts?.filterNotNull()?.toList() ?: emptyList() }
            } ?: emptyList()
            // In favourites mode every phonebook contact passes here, and the favourite filter
            // below decides which stay.
            phonebookContacts.filter { c ->
                (autoPrefs.getBoolean("auto_source_shared", false) && c.groups.any { it in publics }) ||
                (autoPrefs.getBoolean("auto_source_personal", false) && c.groups.any { it in privates }) ||
                isFavoritesOnly
            }
        } else emptyList()
        list.addAll(sharedPhonebook)

        // 4. Local Sources
        if (Permission.checkContactsPermission(App.appContext) && (autoPrefs.getBoolean("auto_source_local", false) || isFavoritesOnly)) {
            // Read only when contacts permission is granted, so without it local contacts are
            // silently left out.
            val provider = LocalContactsProvider.INSTANCE?.get()
            val localContacts = provider?.let {
                synchronized(it) { it.contactList?.filterNotNull()?.toList() ?: emptyList() }
            } ?: emptyList()
            // initLocalContact derives each local contact's UUID from its local id. Local entries
            // with different ids are never merged by distinctBy, and their uuids stay the same
            // from one load to the next.
            list.addAll(localContacts.map { lc -> initLocalContact(lc) })
        }

        // Deduplicate
        var filteredList: List<PersistableModel> = list.distinctBy { it.uuid }
        // distinctBy keeps the first item per uuid, so roster users win over extensions, which win
        // over phonebook entries, which win over local contacts.
        Log.d("AUTO CONTACTS", filteredList.size.toString())

        // 5. Post-filtering
        if (filterOnline) {
            // With the online filter on, only roster users whose presence is "online" or
            // "on-device" remain, so extensions and phonebook entries all disappear.
            filteredList = filteredList.filter { contact ->
                contact is RosterUser && (contact.presence == "online" || contact.presence == "on-device")
            }
        }

        if (filterFavs) {
            // A roster user is a favourite if any of its group ids matches a roster group of TYPE
            // "favorite", case-insensitive; a phonebook contact counts only if it is local and the
            // local provider marks it favourite, with any exception treated as not favourite.
            filteredList = filteredList.filter { contact ->
                when (contact) {
                    is RosterUser -> contact.groups.any { groupId ->
                        RosterProvider.INSTANCE.get()?.groups?.any { it.getFieldValue(RosterGroup.ID) == groupId && it.getFieldValue(RosterGroup.TYPE).equals("favorite", ignoreCase = true) } ?: false
                    }
                    is PhonebookContact -> contact.isLocalContact && try {
                        LocalContactsProvider.INSTANCE.get().isFavorite(contact.localContactId)
                    } catch (e: Exception) { false }
                    else -> false
                }
            }
        }

        // 6. Letter filtering
        if (selectedLetter != null && !isFavoritesOnly) {
            // Contacts with a null name never match a letter and are removed here.
            filteredList = filteredList.filter { contact -> 
                contact.name?.startsWith(selectedLetter, ignoreCase = true) == true
            }
        }

        // Sorting by lowercased name makes the order case-insensitive; null names sort first as an
        // empty string.
        return filteredList.sortedBy { contact ->
            contact.name?.lowercase() ?: ""
        }
    }

    /**
     * Returns at once if this contact already has a cached icon or the URL is being fetched; the
     * URL is marked loading before the request so repeated template builds do not enqueue
     * duplicates.
     */
    private fun loadUserAvatar(userId: String, avatarUrl: String) {
        if (iconCache.containsKey(userId) || loadingAvatars.contains(avatarUrl)) return
        loadingAvatars.add(avatarUrl)
        // Hardware bitmaps are turned off so the result can be copied into a software ARGB_8888
        // bitmap, which is then passed to drawAvatar.
        val request = ImageRequest.Builder(carContext)
            .data(avatarUrl)
            .size(128, 128)
            .allowHardware(false)
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {}
                override fun onError(error: Drawable?) {}
                // The cached icon is stored under the contact uuid, and the invalidate lets the
                // next onGetTemplate pick it up in place of the placeholder.
                override fun onSuccess(result: Drawable) {
                    try {
                        val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)
                        AutoUIUtils.drawAvatar(carContext, bitmap, false) { circularBitmap ->
                            iconCache[userId] = CarIcon.Builder(IconCompat.createWithBitmap(circularBitmap)).build()
                            loadingAvatars.remove(avatarUrl)
                            requestInvalidate()
                        }
                    } catch (e: Exception) { loadingAvatars.remove(avatarUrl) }
                }
            })
            .listener(object : ImageRequest.Listener {
                // Clearing the URL on failure lets a later template build try the download again.
                override fun onError(request: ImageRequest, result: ErrorResult) { loadingAvatars.remove(avatarUrl) }
            })
            .build()
        Coil.imageLoader(carContext).enqueue(request)
    }

    /**
     * Builds a PhonebookContact from a device contact so that it flows through the same filtering
     * and rendering as phonebook entries.
     */
    private fun initLocalContact(lc: LocalContact): PhonebookContact {
        val contact = PhonebookContact()
        val fields = HashMap<String, String>()
        val data = HashMap<String, String>()
        // nameUUIDFromBytes is deterministic, so local id 42 always gives the UUID of
        // "local_contact:42" and the id stays the same between loads.
        fields[PhonebookContact.ID] = UUID.nameUUIDFromBytes("local_contact:${lc.id}".toByteArray()).toString()
        fields[LocalContact.LOCAL_CONTACT_ID] = lc.id.toString()
        // The whole display name goes into the first-name field and the last name is left empty.
        data[PhonebookContact.DATA_FIRST_NAME] = lc.name
        data[PhonebookContact.DATA_LAST_NAME] = ""
        // The avatar string is written under both AVATAR and DATA; getAvatarUrl finds it through
        // getData(AVATAR), since local contacts set no AVATAR field.
        lc.avatarString?.let {
            data[PhonebookContact.AVATAR] = it
            data[PhonebookContact.DATA] = it
        }
        // Phone numbers are stored as one JSON string under DATA_NUMBERS, and an empty phone list
        // leaves the key unset.
        if (lc.phones.isNotEmpty()) data[PhonebookContact.DATA_NUMBERS] = wrapLocalContactPhones(lc.phones)
        if (lc.emails.isNotEmpty()) lc.emails.forEach { contact.appendices.addEmail(it) }
        contact.fields = fields; contact.setData(data); return contact
    }

    /**
     * Gson turns the list into a JSON array of wrapper objects, one per phone with its number and
     * type.
     */
    private fun wrapLocalContactPhones(phones: List<LocalContactPhone>): String {
        val wrappers = phones.map { RecentViewModel.LocalContactPhoneWrapper(it.phone, it.type) }
        return Gson().toJson(wrappers)
    }

    private fun getPlaceholderIcon(contact: PersistableModel): CarIcon {
        // An extension flagged as both queue and group gets the queue picture, since isQueue is
        // checked first.
        val assetName = when (contact) {
            is RosterNonUserExtension -> if (contact.isQueue) "queue" else if (contact.isGroup) "group" else "normal"
            else -> "normal"
        }
        val cacheKey = "placeholder_${assetName}"
        return iconCache[cacheKey] ?: run {
            val pictogramKey = when (assetName) {
                "queue" -> PictogramKey.OtherAvatarQueue
                "group" -> PictogramKey.OtherAvatarGroup
                else -> PictogramKey.OtherAvatarDummy
            }
            // On a cache miss this asks drawAvatar for the pictogram and returns a plain resource
            // icon for now; once the callback has stored the drawn icon, later calls with the same
            // key return it.
            AutoUIUtils.drawAvatar(carContext, null, true, pictogramKey) { bitmap ->
                iconCache[cacheKey] = CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
            }
            CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.bnb_icon_user)).build()
        }
    }

    /**
     * A roster user uses its AVATAR field; a phonebook contact falls back from the AVATAR field to
     * the AVATAR data key.
     */
    private fun getAvatarUrl(contact: PersistableModel): String {
        val avatar = when (contact) {
            is RosterUser -> contact.getFieldValue(RosterUser.AVATAR)
            is PhonebookContact -> contact.getFieldValue(PhonebookContact.AVATAR) ?: contact.getData(PhonebookContact.AVATAR)
            else -> null
        }
        if (!avatar.isNullOrEmpty()) {
            val resolved = resolveAvatarUrl(avatar)
            // If resolveAvatarUrl yields an empty string, the avatar provider's download link is
            // tried, and an empty string is returned when neither gives a URL; callers treat empty
            // as no avatar.
            return resolved.ifEmpty { AvatarProvider.INSTANCE.getAvatar()?.getAvatarDownloadLink(avatar) ?: "" }
        }
        return ""
    }

    /**
     * A phonebook contact with an empty or null extension falls back to its phonebook number;
     * other types return an empty string, which disables the call action.
     */
    private fun getExtension(contact: PersistableModel): String {
        return when (contact) {
            is RosterUser -> contact.extension ?: ""
            is RosterNonUserExtension -> contact.extension ?: ""
            is PhonebookContact -> contact.extension?.ifEmpty { null } ?: contact.getPhonebookNumber()!!
            else -> ""
        }
    }

    override fun onGetTemplate(): Template {
        Log.d(TAG, "onGetTemplate: loading=$isLoading, contacts=${contactSnapshot.size}")

        val title = if (isFavoritesOnly) {
            carContext.getString(R.string.favourites)
        } else {
            selectedLetter?.let { "${carContext.getString(R.string.contacts)}: $it" } ?: carContext.getString(R.string.contacts)
        }

        // Show loading only on the very first load (no cached data yet)
        if (isLoading && contactSnapshot.isEmpty()) {
            // Returned while the first load runs; later reloads keep the old snapshot on screen
            // instead.
            return ListTemplate.Builder()
                .setLoading(true)
                .setHeader(Header.Builder().setTitle(title).build())
                .build()
        }

        val builder = SectionedItemTemplate.Builder()
        // Alphabetical indexing works with setIndexable(true) on each row so the host can offer
        // letter jumps.
        builder.setAlphabeticalIndexingAllowed(true)

        val headerBuilder = Header.Builder()
            .setTitle(title)

        // A letter-filtered list is reached from another screen, so it shows Back; the full and
        // favourites lists show the app icon.
        val startAction = if (selectedLetter != null && !isFavoritesOnly) Action.BACK else Action.APP_ICON
        headerBuilder.setStartHeaderAction(startAction)
            .addEndHeaderAction(
                Action.Builder()
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.bnb_icon_settings)).build())
                    .setOnClickListener {
                        CarToast.makeText(
                            carContext,
                            carContext.getString(R.string.android_auto_telecom_required),
                            CarToast.LENGTH_LONG
                        ).show()
                    }
                    .build()
            )
        builder.setHeader(headerBuilder.build())

        // Search button (Magnifying Glass)
        builder.addAction(
            Action.Builder()
                .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.icon_search)).build())
                .setBackgroundColor(CarColor.PRIMARY)
                .setOnClickListener {
                    screenManager.push(AutoContactSearchScreen(carContext))
                }
                .build()
        )
        
        // Filter button (Only in list mode)
        if (!isFavoritesOnly) {
            builder.addAction(
                Action.Builder()
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.icon_action_filter_source)).build())
                    .setBackgroundColor(CarColor.SECONDARY)
                    .setOnClickListener {
                        screenManager.push(AutoContactFiltersScreen(carContext))
                    }
                    .build()
            )
        }

        // Both a load that found nothing and active filters that removed everything end up here.
        if (contactSnapshot.isEmpty()) {
            builder.addSection(
                RowSection.Builder()
                    .addItem(
                        Row.Builder()
                            .setTitle("No contacts found")
                            .build()
                    )
                    .build()
            )
            return builder.build()
        }

        // Names that are null or empty go under '#'; toSortedMap orders keys by character code, so
        // '#' and digits come before letters.
        val grouped = contactSnapshot.groupBy { contact ->
            contact.name?.firstOrNull()?.uppercaseChar() ?: '#'
        }

        grouped.toSortedMap().forEach { (letter, list) ->
            val sectionBuilder = RowSection.Builder()
            sectionBuilder.setTitle(letter.toString())

            // groupBy keeps the order of the snapshot, so rows within a section stay sorted by
            // lowercased name.
            for (contact in list) {
                val uid = contact.uuid
                var carIcon = iconCache[uid]

                // A cache miss starts a download when a URL exists, and the placeholder is shown
                // until the finished download triggers a rebuild.
                if (carIcon == null) {
                    val avatarUrl = getAvatarUrl(contact)
                    if (avatarUrl.isNotEmpty()) {
                        loadUserAvatar(uid, avatarUrl)
                    }
                }

                // The extension is worked out once per build and captured by the call button's
                // listener.
                val ext = getExtension(contact)
                val rowBuilder = Row.Builder()
                    .setTitle(contact.name ?: "Unknown")
                    .addText(getPresenceText(contact) ?: "")
                
                val icon = carIcon ?: getPlaceholderIcon(contact)
                
                sectionBuilder.addItem(
                    rowBuilder
                        .setImage(icon, Row.IMAGE_TYPE_ICON)
                        .setIndexable(true)
                        .setOnClickListener {
                            screenManager.push(AutoContactDetailsScreen(carContext, contact))
                        }
                        .addAction(
                            androidx.car.app.model.Action.Builder()
                                .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.call_icon_modal)).build())
                                .setOnClickListener {
                                    // Rows without any number still render a call button, but
                                    // tapping it does nothing.
                                    if (ext.isNotEmpty()) {
                                        AutoCallUtils.makeCall(ext, carContext)
                                    }
                                }
                                .build()
                        )
                        .build()
                )
            }
            builder.addSection(sectionBuilder.build())
        }

        return builder.build()
    }

    /**
     * Returns null outside favourites mode, and onGetTemplate turns null into an empty text line.
     */
    private fun getPresenceText(contact: PersistableModel): String? {
        if (!isFavoritesOnly) return null // Status text is only shown in favourites
        
        return when (contact) {
            is RosterUser -> {
                // Prioritize call activity (is on call)
                contact.callActivity?.let { activity ->
                    when (activity) {
                        "three_way",
                        "established",
                        "meeting" -> return carContext.getString(R.string.coligo_presence_busy)
                    }
                }
                
                // Presence values outside the listed ones yield null, so no status text is shown.
                contact.presence?.let { presence ->
                    when (presence) {
                        "offline" -> carContext.getString(R.string.status_message_offline)
                        "online", "on-device" -> carContext.getString(R.string.presence_state_available)
                        "away" -> carContext.getString(R.string.coligo_presence_away)
                        "busy" -> carContext.getString(R.string.coligo_presence_busy)
                        else -> null
                    }
                }
            }
            else -> null
        }
    }
}
