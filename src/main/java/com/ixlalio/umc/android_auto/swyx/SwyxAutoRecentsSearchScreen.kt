/*
 * Builds a car-screen search over the user's recent calls and voice messages. onStart reads the
 * user's numbers and dialing prefix, fetches the recents over REST on the IO dispatcher, and
 * resolves each entry against Swyx employees, database contacts and device contacts into
 * allRecents. Each change to the search text filters that list by display name or number, and
 * onGetTemplate turns up to 100 matches into rows. Avatars load asynchronously into the shared
 * companion iconCache, keyed by getItemId; each finished load calls invalidate, so the next
 * onGetTemplate picks up the cached icon.
 */
package com.ixlalio.umc.android_auto.swyx

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarIconSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.galvevik.vera.R
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.swyx.SwyxUserProfileManager
import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.database.entity.ContactType
import com.galvevik.vera.swyx.database.entity.SwyxContactEntity
import com.galvevik.vera.swyx.entity.SwyxCallDirection
import com.galvevik.vera.swyx.entity.data.GroupsDto
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.entity.model.RecentCall
import com.galvevik.vera.swyx.entity.model.RecentCallState
import com.galvevik.vera.swyx.entity.model.VoiceMessage
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.ixlalio.umc.android_auto.swyx.SwyxAutoRecentsScreen.ResolvedContactInfo
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.swyx.repository.EmployeeRepository
import com.ixlalio.umc.swyx.screens.isMissedCall
import com.ixlalio.umc.swyx.screens.resolveCallDirectionText
import com.ixlalio.umc.swyx.screens.resolveCallIcon
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umc.utils.common.time.TimeUtils
import com.ixlalio.umc.utils.ui.CountryCodeRepository
import com.ixlalio.umca.App

import coil.Coil
import coil.request.ImageRequest
import coil.target.Target

import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

/**
 * The screen observes its own lifecycle so that the onStart override below runs. The other
 * lifecycle overrides only delegate to the interface defaults.
 */
class SwyxAutoRecentsSearchScreen(carContext: CarContext) : Screen(carContext), SearchTemplate.SearchCallback, DefaultLifecycleObserver {

    init {
        // Without this registration onStart would never run, and isLoading would stay true, so the
        // screen would never show results.
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onResume(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStop(owner)
    }

    /**
     * Holds the trimmed query. An empty value means nothing has been typed, and the screen then
     * shows the no-results message rather than every item.
     */
    private var searchQuery: String = ""

    /**
     * Each element pairs a RecentCall or VoiceMessage with the name and avatar path resolved for
     * it. Any other type gets a null number, a 0 timestamp and a hashCode id.
     */
    private var allRecents: List<Pair<Any, ResolvedContactInfo>> = emptyList()
    private var filteredResults: List<Pair<Any, ResolvedContactInfo>> = emptyList()

    /**
     * Starts true and is cleared only at the end of the onStart coroutine. While it is true,
     * onGetTemplate returns an empty list without a no-items message.
     */
    private var isLoading = true

    /**
     * Only its emptiness is checked in this class. When it is empty, incoming rows get neither the
     * called-party name nor the connected name.
     */
    private var myNumbers = emptySet<String>()
    private var dialingPrefix: String? = null
    private var myGroups: List<GroupsDto> = emptyList()

    /**
     * Holds the ids whose avatar load is in flight, so repeated template rebuilds do not start a
     * second load for the same row. It is synchronized because IO coroutines and Coil callbacks
     * add and remove entries.
     */
    val loadingItemIds = Collections.synchronizedSet(mutableSetOf<String>())

    override fun onStart(owner: LifecycleOwner) {
        // Every start reloads everything. The flag is reset and the template rebuilt first, so a
        // restarted screen shows the loading state again.
        isLoading = true
        invalidate()

        lifecycleScope.launch {
            val user = SwyxUserProfileManager.getUserProfile(App.appContext).firstOrNull()
            myNumbers = SwyxUserProfileManager.getAllUserNumbers()
            myGroups = user?.groups ?: emptyList()
            // The prefix is normalised to bare digits. For example, "+49" and "0049" both become
            // "49", and a blank value becomes null. It feeds resolveCountry later.
            dialingPrefix = user?.location?.countryCode?.trim()?.removePrefix("+")?.removePrefix("00")?.takeIf { it.isNotBlank() }

            // A failed fetch yields an empty list, so loading still completes and the screen
            // simply has nothing to match.
            val recentsRaw = withContext(Dispatchers.IO) { loadRecents() }

            val dao = SwyxAppDatabase.getInstance(carContext).contactDao()
            val companies = dao.getContactsByType(ContactType.Company)
            val employees = dao.getContactsByType(ContactType.Employee)
            val phonebook = dao.getContactsByType(ContactType.Phonebook)
            // resolveContact takes the first match, so this order (company, then employee, then
            // phonebook) decides which entry wins when several share a number.
            val allContacts = companies + employees + phonebook
            val swyxEmployees = EmployeeRepository.employees.filterNotNull()

            // Device contacts are read only with the contacts permission. Without it, the last
            // lookup stage in resolveContact can never match.
            val localContacts = if (Permission.checkContactsPermission(App.appContext)) {
                LocalContactsProvider.INSTANCE?.get()?.contactList?.filterNotNull() ?: emptyList()
            } else {
                emptyList()
            }

            // Resolving here, once per start, keeps each keystroke down to plain string
            // comparisons in filterData.
            allRecents = recentsRaw.map { recent ->
                val resolved = resolveContact(recent, swyxEmployees, allContacts, localContacts)
                recent to ResolvedContactInfo(resolved.first, resolved.second)
            }

            isLoading = false
            // The current query is re-applied because text may have been typed while loading was
            // still in progress.
            filterData(searchQuery)
            invalidate()
        }
    }

    override fun onSearchTextChanged(searchText: String) {
        // Trimming makes whitespace-only input count as empty, which clears the results.
        searchQuery = searchText.trim()
        filterData(searchQuery)
        invalidate()
    }

    /**
     * Submitting behaves exactly like typing, since results already update on every change.
     */
    override fun onSearchSubmitted(searchText: String) {
        searchQuery = searchText.trim()
        filterData(searchQuery)
        invalidate()
    }

    /**
     * The match is a case-insensitive substring test on the display name or the raw number. For
     * example, "ann" matches "Anna Meyer" and "0171" matches "01711234". Results are sorted newest
     * first, and items whose timestamp is 0 go last.
     */
    private fun filterData(query: String) {
        if (query.isEmpty()) {
            filteredResults = emptyList()
            return
        }

        val lowercaseQuery = query.lowercase(Locale.getDefault())

        filteredResults = allRecents.filter { (item, contactInfo) ->
            val displayName = getItemDisplayName(item, contactInfo).lowercase(Locale.getDefault())
            // The number is compared in its stored form, so the query must match its exact spacing
            // and prefix. For example, "+49 171" does not match "004917".
            val number = extractPhoneNumber(item)?.lowercase(Locale.getDefault()) ?: ""

            displayName.contains(lowercaseQuery) || number.contains(lowercaseQuery)
        }.sortedByDescending { getTimestamp(it.first) }
    }

    override fun onGetTemplate(): Template {
        val listBuilder = ItemList.Builder()

        // While loading, the template still carries the search field and the current text, so
        // typing can continue before the data arrives.
        if (isLoading) {
            return SearchTemplate.Builder(this)
                .setHeaderAction(Action.BACK)
                .setInitialSearchText(searchQuery)
                .setSearchHint(carContext.getString(R.string.search))
                .setItemList(listBuilder.build())
                .setShowKeyboardByDefault(true)
                .build()
        }

        if (searchQuery.isEmpty()) {
            // Nothing typed yet, show the no-results message
            listBuilder.setNoItemsMessage(carContext.getString(R.string.no_results_template))
        } else {
            if (filteredResults.isEmpty()) {
                listBuilder.setNoItemsMessage(carContext.getString(R.string.no_results_template))
            } else {
                // Take only the top 100 matching results
                filteredResults.take(100).forEach { item ->
                    val recentRow = createRecentRow(item)
                    listBuilder.addItem(recentRow)
                }
            }
        }

        return SearchTemplate.Builder(this)
            .setHeaderAction(Action.BACK)
            .setInitialSearchText(searchQuery)
            .setSearchHint(carContext.getString(R.string.search))
            .setItemList(listBuilder.build())
            .setShowKeyboardByDefault(true)
            .build()
    }

    /**
     * The other party is the caller for incoming calls and the called number for every other
     * direction. Voice messages always use the caller. getItemDisplayName and resolveContact rely
     * on the same choice.
     */
    private fun extractPhoneNumber(item: Any): String? {
        return when (item) {
            is RecentCall -> if (item.mDirection == SwyxCallDirection.INCOMING.value) item.mCallingNumber else item.mCalledNumber
            is VoiceMessage -> item.callingNumber
            else -> null
        }
    }

    // Start times come as "/Date(millis)/"
    private fun getTimestamp(item: Any): Long {
        // Worked example: "/Date(1700000000000)/" split on "/Date(" gives "1700000000000)/" as its
        // second part. Splitting that on ")/" leaves "1700000000000", which is parsed as epoch
        // millis. A RecentCall without a start time yields 0.
        return when (item) {
            is RecentCall -> {
                val dateStr = item.mStartTime ?: return 0L
                val inner = dateStr.split("/Date(")[1].split(")/")[0]
                inner.toLong()
            }
            is VoiceMessage -> {
                item.startTime.split("/Date(")[1].split(")/")[0].toLong()
            }
            else -> 0L
        }
    }

    /**
     * This id keys iconCache and loadingItemIds, so it must stay the same across rebuilds. For
     * example, calling "100", called "200" and start "/Date(5)/" give "100_200_/Date(5)/". Null
     * parts appear as "null".
     */
    private fun getItemId(item: Any): String {
        return when (item) {
            is RecentCall -> "${item.mCallingNumber}_${item.mCalledNumber}_${item.mStartTime}"
            is VoiceMessage -> "${item.callingNumber}_${item.startTime}"
            else -> item.hashCode().toString()
        }
    }

    /**
     * The name is chosen in this order: the name carried by the item, then the resolved contact
     * name, then the number, and finally the anonymous string.
     */
    private fun getItemDisplayName(item: Any, contactInfo: ResolvedContactInfo): String {
        val specificName = when (item) {
            is RecentCall -> {
                if (item.mDirection == SwyxCallDirection.INCOMING.value) item.mCallingName else item.mCalledName
            }
            is VoiceMessage -> {
                item.callingName
            }
            else -> null
        }
        if (!specificName.isNullOrBlank()) return specificName
        if (!contactInfo.resolvedName.isNullOrBlank()) return contactInfo.resolvedName
        return extractPhoneNumber(item).takeIf { !it.isNullOrBlank() } ?: carContext.getString(R.string.anonymous)
    }

    private fun createRecentRow(itemPair: Pair<Any, ResolvedContactInfo>): Row {
        val rowBuilder = Row.Builder()
        val (item, contactInfo) = itemPair

        val time = getTimestamp(item)
        // Only the time of day is shown. An item with timestamp 0 formats as the epoch time in the
        // local zone.
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val timeText = sdf.format(Date(time))
        var displaytext = ""

        val id = getItemId(item)
        val name = getItemDisplayName(item, contactInfo)
        val number = extractPhoneNumber(item)

        // Shows the cached avatar when there is one. Otherwise it shows a placeholder and may
        // start an avatar load that later triggers a rebuild.
        rowBuilder.setImage(getPlaceholderIcon(id, contactInfo.avatarPath), Row.IMAGE_TYPE_LARGE)

        if (item is RecentCall) {
            var toName: String? = null
            // For incoming calls where isMyself rejects the called number, the title becomes the
            // name, the "to" string and the called name. If the called name is null, only the name
            // is shown.
            if (item.mDirection == SwyxCallDirection.INCOMING.value && !myNumbers.isEmpty()) {
                if (!SwyxUserProfileManager.isMyself(item.mCalledNumber ?: "")) {
                    toName = item.mCalledName
                }
            }
            displaytext = if (toName != null) "$name ${carContext.getString(R.string.to)} $toName" else name
            rowBuilder.setTitle(displaytext)

            val direction = item.mDirection ?: SwyxCallDirection.UNKNOWN.value
            val state = item.mState ?: RecentCallState.UNDEFINED.value

            val iconResId = resolveCallIcon(direction, state)

            // Missed calls are red and outgoing calls are green. Everything else, including
            // unknown directions, is blue.
            val color = when {
                isMissedCall(direction, state) -> CarColor.RED
                direction == SwyxCallDirection.OUTGOING.value -> CarColor.GREEN
                else -> CarColor.BLUE
            }

            val selectorNumber = item.mCallingNumber ?: ""
            val hasName = !contactInfo.resolvedName.isNullOrBlank() || !item.mCallingName.isNullOrBlank()
            val isShortOrInternal = selectorNumber.length <= 5 && !selectorNumber.startsWith("+")

            // A country is looked up only for incoming calls with no known name and a non-internal
            // number. For example, "12345" (five characters, no "+") is skipped, while "+4930123"
            // or "123456" is looked up.
            val countryName = if (!hasName && !isShortOrInternal && item.mDirection == SwyxCallDirection.INCOMING.value && selectorNumber.isNotEmpty()) {
                resolveCountry(selectorNumber)
            } else null

            // The connected party's name is passed along only when isMyself rejects the connected
            // number. A null connected number is tested as "".
            val connectedToName = if (item.mDirection == SwyxCallDirection.INCOMING.value && !myNumbers.isEmpty()) {
                if (!SwyxUserProfileManager.isMyself(item.mConnectedNumber ?: "")) item.mConnectedName else null
            } else null

            val directionText = resolveCallDirectionText(direction, state, carContext, countryName, connectedToName)

            val icon = CarIcon.Builder(
                IconCompat.createWithResource(carContext, iconResId)
            ).setTint(color).build()

            // The icon span covers only index 0, replacing the first of the two leading spaces.
            // The second space separates the icon from the text.
            val spanned = SpannableString("  $directionText • $timeText")
            spanned.setSpan(CarIconSpan.create(icon), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

            rowBuilder.addText(spanned)

        } else if (item is VoiceMessage) {
            rowBuilder.setTitle(name)
            val icon = CarIcon.Builder(
                IconCompat.createWithResource(carContext, R.drawable.icon_filter_voicemail)
            ).build()

            val durationStr = TimeUtils.getDuration(item.seconds)

            val spanned = SpannableString("  ${carContext.getString(R.string.voicemail)} • $durationStr • $timeText")
            spanned.setSpan(CarIconSpan.create(icon), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

            rowBuilder.addText(spanned)
            // The number check further down adds its call listener only for non-voicemail rows, so
            // this click listener is not overwritten.
            rowBuilder.setOnClickListener {
                screenManager.push(SwyxAutoVoicemailPlayerScreen(carContext, item))
            }
        }

        // A row without a number gets neither a click action nor a call button. Every other row
        // gets the call button, and non-voicemail rows also place the call when tapped.
        if (!number.isNullOrEmpty()) {
            if (item !is VoiceMessage) rowBuilder.setOnClickListener {
                AutoCallUtils.makeCall(number, carContext)
            }

            val callIcon = CarIcon.Builder(
                IconCompat.createWithResource(carContext, R.drawable.call_icon_modal)
            ).build()

            rowBuilder.addAction(
                Action.Builder()
                    .setIcon(callIcon)
                    .setOnClickListener { AutoCallUtils.makeCall(number, carContext) }
                    .build()
            )
        }

        return rowBuilder.build()
    }

    /**
     * The user's dialing prefix goes with the number, presumably so national numbers can be placed
     * in the home country.
     */
    private fun resolveCountry(number: String): String? {
        return CountryCodeRepository.findCountryByPhoneNumber(
            number,
            CountryCodeRepository.getCountryCodes(carContext),
            carContext,
            dialingPrefix
        )
    }

    /**
     * The cached avatar for the item is returned first. Otherwise, if a path exists, a load is
     * started, and the shared rendered placeholder is returned. On first use, the plain resource
     * icon is returned while drawAvatar renders the placeholder and triggers a rebuild.
     */
    private fun getPlaceholderIcon(itemId: String, photoUri: String?): CarIcon {
        iconCache[itemId]?.let { return it }

        if (!photoUri.isNullOrEmpty()) {
            loadRecentAvatar(itemId, photoUri)
        }

        val CACHE_KEY_PLACEHOLDER = "placeholder_default"
        iconCache[CACHE_KEY_PLACEHOLDER]?.let { return it }

        val defaultIcon = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.bnb_icon_user)
        ).build()

        AutoUIUtils.drawAvatar(carContext, null, true) { bitmap ->
            val icon = CarIcon.Builder(
                IconCompat.createWithBitmap(bitmap)
            ).build()
            iconCache[CACHE_KEY_PLACEHOLDER] = icon
            // invalidate is posted to the main thread because drawAvatar's callback may arrive
            // elsewhere.
            lifecycleScope.launch(Dispatchers.Main) {
                invalidate()
            }
        }

        return defaultIcon
    }

    /**
     * Path resolution works as follows. URLs and content URIs go to Coil unchanged, and an
     * existing non-empty file is used directly. A missing absolute path stops the load. Anything
     * else is treated as a server file id, so "abc123" is downloaded to contactimg/c_abc123.jpg.
     */
    private fun loadRecentAvatar(itemId: String, avatarPath: String) {
        if (iconCache.containsKey(itemId) || loadingItemIds.contains(itemId)) return
        loadingItemIds.add(itemId)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val finalSource = when {
                    avatarPath.startsWith("http://") || avatarPath.startsWith("https://") || avatarPath.startsWith("content://") -> avatarPath
                    else -> {
                        val file = File(avatarPath)
                        if (file.exists() && file.length() > 0) file
                        else if (avatarPath.startsWith("/")) null
                        else downloadAvatarByFileId(avatarPath)
                    }
                }

                // Releasing the id lets a later rebuild try again, but an unresolvable path will
                // fail the same way.
                if (finalSource == null) {
                    loadingItemIds.remove(itemId)
                    return@launch
                }

                // Hardware bitmaps are disabled so that toBitmap can read the pixels for
                // drawAvatar.
                val request = ImageRequest.Builder(carContext)
                    .data(finalSource)
                    .size(128, 128)
                    .allowHardware(false)
                    .target(object : Target {
                        override fun onSuccess(result: Drawable) {
                            try {
                                val scaledBitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)
                                AutoUIUtils.drawAvatar(carContext, scaledBitmap, false) { circularBitmap ->
                                    val carIcon = CarIcon.Builder(
                                        IconCompat.createWithBitmap(circularBitmap)
                                    ).build()
                                    // The id is released only after the icon is cached, so a
                                    // rebuild in between cannot start a second load.
                                    iconCache[itemId] = carIcon
                                    loadingItemIds.remove(itemId)
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        invalidate()
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error drawing avatar for $itemId", e)
                                loadingItemIds.remove(itemId)
                            }
                        }
                        override fun onStart(placeholder: Drawable?) {}
                        // No icon is cached on error, so the next getPlaceholderIcon call for this
                        // row retries the load.
                        override fun onError(error: Drawable?) { loadingItemIds.remove(itemId) }
                    })
                    .build()

                // The request is enqueued on Main while the path resolution above stays on IO.
                withContext(Dispatchers.Main) { Coil.imageLoader(carContext).enqueue(request) }
            } catch (e: Exception) {
                Log.e(TAG, "Error resolving avatar for $itemId", e)
                loadingItemIds.remove(itemId)
            }
        }
    }

    /**
     * Returns null when there is no token or connector, when the body is empty, or when any
     * exception occurs. An existing file with the same name is overwritten.
     */
    private suspend fun downloadAvatarByFileId(fileId: String): File? = withContext(Dispatchers.IO) {
        try {
            val token = SessionManager(App.appContext).getAccessToken() ?: return@withContext null
            val restConnector = SwyxLoginManager.restConnector ?: return@withContext null
            val contactimgDir = File(carContext.filesDir, "contactimg")
            if (!contactimgDir.exists()) contactimgDir.mkdir()

            val file = File(contactimgDir, "c_$fileId.jpg")
            val response = restConnector.getFile(token, fileId)
            val bytes = response.body()?.bytes()

            if (bytes != null && bytes.isNotEmpty()) {
                file.outputStream().use { it.write(bytes) }
                file
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading avatar for fileId: $fileId", e)
            null
        }
    }

    /**
     * Calls and voice messages end up in one untyped list. An unsuccessful response is skipped
     * silently, but any exception discards everything, including calls already added.
     */
    private suspend fun loadRecents(): List<Any> {
        val result = mutableListOf<Any>()
        try {
            val token = SessionManager(App.appContext).getAccessToken() ?: return result
            val restConnector = SwyxLoginManager.restConnector ?: return result

            val recentCallsResponse = restConnector.getRecentCalls(token)
            if (recentCallsResponse != null && recentCallsResponse.isSuccessful) recentCallsResponse.body()?.let { result.addAll(it) }

            val voiceMessagesResponse = restConnector.getAllVoiceMessages(token)
            if (voiceMessagesResponse != null && voiceMessagesResponse.isSuccessful) voiceMessagesResponse.body()?.let { result.addAll(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching recents for search", e)
            return emptyList()
        }
        return result
    }

    /**
     * Lookup runs in three stages: Swyx employees, then database contacts, then device contacts. A
     * later stage runs only when the earlier ones found neither a name nor a picture. The result
     * is a (name, picture path or file id) pair, and both are null when the item has no number.
     */
    private fun resolveContact(recent: Any, swyxEmployees: List<EmployeeContact>, allContacts: List<SwyxContactEntity>, localContacts: List<LocalContact>): Pair<String?, String?> {
        var resolvedName: String? = null
        var resolvedPic: String? = null
        val itemNumber = extractPhoneNumber(recent)

        if (!itemNumber.isNullOrEmpty()) {
            val foundSwyxEmp = swyxEmployees.find { emp ->
                emp.numbers?.any { it?.number?.let { num -> PhoneNumberHelper.areNumbersMatching(num, itemNumber) } == true } == true ||
                        emp.number?.let { PhoneNumberHelper.areNumbersMatching(it, itemNumber) } == true
            }
            if (foundSwyxEmp != null) {
                resolvedName = foundSwyxEmp.displayName
                val imageFile = ImageToolsHelper.getContactImage(App.appContext, foundSwyxEmp)
                // Prefers the locally stored employee image, falling back to the server file id,
                // which loadRecentAvatar later downloads.
                resolvedPic = if (imageFile.exists() && imageFile.length() > 0) imageFile.absolutePath else foundSwyxEmp.bitmap?.fileId
            }
            if (resolvedPic == null && resolvedName == null) {
                val foundInternal = allContacts.find { contact ->
                    contact.numbers.any { it.number?.let { num -> PhoneNumberHelper.areNumbersMatching(num, itemNumber) } == true }
                }
                if (foundInternal != null) {
                    resolvedName = foundInternal.name
                    resolvedPic = foundInternal.avatar?.takeIf { it.isNotBlank() }
                }
            }
            if (resolvedPic == null && resolvedName == null) {
                val foundLocal = localContacts.find { lc ->
                    lc.phones.any { PhoneNumberHelper.areNumbersMatching(it.phone, itemNumber) }
                }
                if (foundLocal != null) {
                    resolvedName = foundLocal.name
                    resolvedPic = foundLocal.getAvatarString()?.let { resolveAvatarUrl(it) }
                }
            }
        }
        return Pair(resolvedName, resolvedPic)
    }

    companion object {
        private const val TAG = "SwyxAutoRecentsSearch"
        /**
         * The cache lives in the companion, so it is shared by all instances and survives screen
         * recreation until clearCache runs. It holds both per-item avatars and the shared
         * placeholder.
         */
        private val iconCache = mutableMapOf<String, CarIcon>()

        fun clearCache() { iconCache.clear() }
    }
}
