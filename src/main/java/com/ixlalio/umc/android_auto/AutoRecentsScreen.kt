/*
 * Builds an Android Auto screen listing call log entries and voicemails together, newest first,
 * grouped into one section per date. onStart creates or reuses the data clients and subscribes
 * this screen to the call log, the event bus and the roster and phonebook updates, then starts one
 * call log fetch and one voicemail fetch; onStop removes those subscriptions. Call log results and
 * voicemail results both go through updateRecentItems, which replaces only the half of the list
 * that changed, re-sorts it and posts a redraw. onGetTemplate reads the saved filter flags and
 * returns a loading, empty or sectioned template. Avatars load in the background into a cache
 * shared by all instances, and each finished load asks for another redraw.
 */
package com.ixlalio.umc.android_auto

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarIconSpan
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.RowSection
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
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.callhistory.CallLog
import com.galvevik.vera.grid.callhistory.CallLogListener
import com.galvevik.vera.grid.callhistory.CallLogProvider
import com.galvevik.vera.grid.callhistory.clients.CallHistory
import com.galvevik.vera.grid.callhistory.clients.CallHistoryFiltered
import com.galvevik.vera.grid.callhistory.clients.CallLogSearchClient
import com.galvevik.vera.grid.data.DataClientInsertCallback
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.data.DataProviderObtainingCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.eventbus.EventBusListener
import com.galvevik.vera.grid.phonebook.PhonebookProvider
import com.galvevik.vera.grid.phonebook.clients.PhonebookGroupedClient
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.galvevik.vera.grid.voicemail.viewmodel.VoicemailRepository
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.grid.compose.viewmodel.CallLogUiColigo
import com.ixlalio.umc.grid.compose.viewmodel.RecentItemUiColigo
import com.ixlalio.umc.grid.compose.viewmodel.VoicemailUiColigo
import com.ixlalio.umc.grid.compose.viewmodel.mergeCallLogsBySessionId
import com.ixlalio.umc.helper.DataResolver
import com.ixlalio.umc.utils.common.time.IMUtils
import com.ixlalio.umc.utils.common.time.TimeUtils
import com.ixlalio.umca.App

/**
 * Car screen that observes its own lifecycle and receives call log and event bus callbacks. When
 * onInvalidate is given, the data update paths call it instead of this screen's invalidate; avatar
 * loads and phonebook updates still call invalidate directly.
 */
class AutoRecentsScreen(
    carContext: CarContext,
    private val onInvalidate: (() -> Unit)? = null
) : Screen(carContext), DefaultLifecycleObserver,
    CallLogListener, EventBusListener {

    /**
     * Created in onStart and set to null in onStop, so every start registers a new client.
     */
    private var callLogSearchClient: CallLogSearchClient? = null
    /**
     * Holds call logs and voicemails in one list, kept sorted by startTimeMillis descending; each
     * kind is replaced separately by updateRecentItems.
     */
    private var recentItems: List<RecentItemUiColigo> = emptyList()
    /**
     * Stays true until the first update, empty result or failure; the loading template shows only
     * while this is true and the list is empty.
     */
    private var isInitialLoading = true
    private val vmRepo = VoicemailRepository()
    /**
     * Redraws requested from worker threads and load callbacks are posted here so they run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val loadingUrls = mutableSetOf<String>()
    /**
     * The filter flags are read again on every template build, so changes made on the filters
     * screen show up on the next redraw.
     */
    private val recentPrefs = AutoRecentFiltersPrefs(carContext)

    init {
        // Registering here lets onStart and onStop drive all subscriptions.
        lifecycle.addObserver(this)
    }

    /**
     * Synchronized because the voicemail worker thread and the call log callbacks can both call
     * it. A null argument keeps the current items of that kind by taking them back out of
     * recentItems. Example: with 3 calls and 2 voicemails held, a voicemail fetch that returns 4
     * gives 3 + 4 = 7 items, sorted newest first.
     */
    @Synchronized
    private fun updateRecentItems(newCalls: List<CallLogUiColigo>? = null, newVoicemails: List<VoicemailUiColigo>? = null) {
        val currentCalls = newCalls ?: recentItems.filterIsInstance<CallLogUiColigo>()
        val currentVoicemails = newVoicemails ?: recentItems.filterIsInstance<VoicemailUiColigo>()
        
        val updatedList = currentCalls + currentVoicemails
        recentItems = updatedList.sortedByDescending { it.startTimeMillis }
        Log.d(TAG, "updateRecentItems: total items = ${recentItems.size} (Calls: ${currentCalls.size}, VMs: ${currentVoicemails.size})")
        // Cleared even when the merged list is empty, so the next build shows the empty message
        // and not the spinner.
        isInitialLoading = false
        // When onInvalidate is null the safe call yields null and invalidate runs; when it is set,
        // invoke returns Unit and invalidate is skipped.
        handler.post { onInvalidate?.invoke() ?: invalidate() }
    }

    /**
     * Each voicemail item captures its roster user when it is fetched, so a roster change needs a
     * new voicemail fetch to update names and avatars.
     */
    private val rosterUpdateCallback = DataClientItemsUpdateCallback {
        Log.d(TAG, "Roster updated, refreshing voicemails")
        fetchVoicemails()
    }

    /**
     * Call log names are looked up in the phonebook while the template is built, so a redraw is
     * enough here.
     */
    private val phonebookUpdateCallback = DataClientItemsUpdateCallback {
        Log.d(TAG, "Phonebook updated, invalidating UI")
        handler.post { invalidate() }
    }

    /**
     * Reads the repository on a new thread. When the first read gives null it refreshes the token
     * and reads one more time.
     */
    private fun fetchVoicemails() {
        Log.d(TAG, "fetchVoicemails: starting")
        Thread {
            try {
                var responseBody = vmRepo.voicemails
                if (responseBody == null) {
                    Log.d(TAG, "fetchVoicemails: Body null, trying token refresh")
                    vmRepo.refreshToken()
                    responseBody = vmRepo.voicemails
                }

                Log.d(TAG, "fetchVoicemails: received ${responseBody?.size ?: 0} voicemails")

                if (responseBody != null) {
                    // Each voicemail gets its roster user looked up by caller ID; a null caller is
                    // looked up as an empty string.
                    val voicemailItems = responseBody.map { vm ->
                        val callerRaw = vm.caller ?: ""
                        val rosterUser = DataResolver.findRosterUser(callerRaw)
                        VoicemailUiColigo(vm, rosterUser)
                    }
                    updateRecentItems(newVoicemails = voicemailItems)
                } else {
                    // No voicemails even after the refresh: the voicemail half stays as it was and
                    // only the loading state ends.
                    isInitialLoading = false
                    handler.post { onInvalidate?.invoke() ?: invalidate() }
                }
            } catch (e: Throwable) {
                // Any Throwable ends the loading state, so the screen does not stay on the spinner
                // after a failure.
                Log.e(TAG, "Error fetching voicemails", e)
                isInitialLoading = false
                handler.post { onInvalidate?.invoke() ?: invalidate() }
            }
        }.start()
    }

    /**
     * Runs when the search client reports new data. It uses the client's current result only when
     * that result is a CallHistoryFiltered, and replaces the call half of the list with it.
     */
    private val callLogInsertCallback = DataClientInsertCallback {
        Log.d(TAG, "callLogInsertCallback: data inserted")
        (callLogSearchClient?.get() as? CallHistoryFiltered)?.calls?.let { calls ->
            Log.d(TAG, "callLogInsertCallback: calls size = ${calls.size}")
            // Keeps entries that have a caller or are outgoing, so incoming or missed entries with
            // a null caller are dropped.
            updateRecentItems(newCalls = calls.filter { it.caller != null || it.isDirectionOutgoing }.map { CallLogUiColigo(it) })
        }
    }

    /**
     * Gets the whole call history from the provider and applies the same caller/outgoing filter as
     * the insert callback. A null call list or an error leaves the items unchanged and only ends
     * the loading state.
     */
    private fun fetchCallLogsManually() {
        Log.d(TAG, "fetchCallLogsManually: starting")
        CallLogProvider.INSTANCE.obtain(object :
            DataProviderObtainingCallback<CallHistory> {
            override fun onSuccess(data: CallHistory?) {
                val calls = data?.calls
                Log.d(TAG, "fetchCallLogsManually: onSuccess, calls size = ${calls?.size ?: 0}")
                calls?.let { nonNullCalls ->
                    updateRecentItems(newCalls = nonNullCalls.filter { it.caller != null || it.isDirectionOutgoing }.map { CallLogUiColigo(it) })
                } ?: run { isInitialLoading = false; onInvalidate?.invoke() ?: invalidate() }
            }
            override fun onError(message: String?) {
                Log.e(TAG, "fetchCallLogsManually: onError: $message")
                isInitialLoading = false; onInvalidate?.invoke() ?: invalidate()
            }
        })
    }

    /**
     * The roster and phonebook clients live in the companion object. They are created and
     * registered with their providers only the first time any instance starts, and later instances
     * reuse them.
     */
    override fun onStart(owner: LifecycleOwner) {
        Log.d(TAG, "onStart")
        val gridProvider = GridProvider.INSTANCE.obtain(App.appContext)
        Log.d(TAG, "Grid connection state: ${gridProvider.connectionManager.connectionState}")

        if (sharedRosterClient == null) sharedRosterClient = RosterGroupedClient().also { RosterProvider.INSTANCE.register(it) }
        if (sharedPhonebookClient == null) sharedPhonebookClient = PhonebookGroupedClient().also { PhonebookProvider.INSTANCE.register(it) }

        // A new search client is subscribed to the insert callback and then registered with the
        // call log manager.
        if (callLogSearchClient == null) callLogSearchClient = CallLogSearchClient()
        callLogSearchClient?.let { client ->
            client.subscribe(callLogInsertCallback)
            gridProvider.callLogManager.registerClient(client)
        }

        gridProvider.callLogManager.subscribe(this)
        gridProvider.eventBusManager?.subscribe(this)

        sharedRosterClient?.subscribe(rosterUpdateCallback)
        sharedPhonebookClient?.subscribe(phonebookUpdateCallback)

        // Both fetches run on every start, so the list is refreshed when the screen comes back.
        fetchCallLogsManually()
        fetchVoicemails()
    }

    /**
     * Undoes the onStart subscriptions. The shared roster and phonebook clients only lose this
     * screen's callbacks and stay registered with their providers.
     */
    override fun onStop(owner: LifecycleOwner) {
        Log.d(TAG, "onStop")
        val gridProvider = GridProvider.INSTANCE.obtain(App.appContext)
        callLogSearchClient?.let { client ->
            client.unsubscribe(callLogInsertCallback)
            gridProvider.callLogManager.unregisterClient(client)
        }
        // Setting this to null makes the next onStart create and register a new client.
        callLogSearchClient = null

        gridProvider.callLogManager.unsubscribe(this)
        gridProvider.eventBusManager?.unsubscribe(this)

        sharedRosterClient?.unsubscribe(rosterUpdateCallback)
        sharedPhonebookClient?.unsubscribe(phonebookUpdateCallback)
    }

    /**
     * Every call log change, whether added, updated, removed or a full list, fetches the whole
     * history again instead of applying the single entry.
     */
    override fun onCallLogAdded(callLog: CallLog) { Log.d(TAG, "onCallLogAdded"); fetchCallLogsManually() }
    override fun onCallLogUpdated(callLog: CallLog) { Log.d(TAG, "onCallLogUpdated"); fetchCallLogsManually() }
    override fun onCallLogRemoved(callLog: CallLog) { Log.d(TAG, "onCallLogRemoved"); fetchCallLogsManually() }
    override fun onCallLogList() { Log.d(TAG, "onCallLogList"); fetchCallLogsManually() }
    /**
     * The error is only logged; the loading flag and the items stay as they are.
     */
    override fun onError() { Log.e(TAG, "onCallLog error") }

    /**
     * Picks one of three templates: loading while nothing has arrived, empty with search and
     * filter actions, or date sections of rows.
     */
    override fun onGetTemplate(): Template {
        Log.d(TAG, "onGetTemplate: items size = ${recentItems.size}, isInitialLoading = $isInitialLoading")
        
        // Loading State
        if (recentItems.isEmpty() && isInitialLoading) {
            return ListTemplate.Builder()
                .setLoading(true)
                .setHeader(
                    Header.Builder()
                        .setTitle("Recents")
                        .setStartHeaderAction(Action.BACK)
                        .build()
                )
                .build()
        }

        // All flags default to false, and with none set every item is shown unfiltered.
        val filterMissed = recentPrefs.getBoolean("auto_filter_missed", false)
        val filterVoicemails = recentPrefs.getBoolean("auto_filter_voicemails", false)
        val filterIncoming = recentPrefs.getBoolean("auto_filter_incoming", false)
        val filterOutgoing = recentPrefs.getBoolean("auto_filter_outgoing", false)

        // The enabled filters combine with OR: an item stays when it matches any enabled flag.
        // Example: missed and voicemails on keeps missed calls and voicemails and hides incoming
        // and outgoing calls. Other RecentItemUiColigo kinds are hidden whenever any filter is on.
        val filteredEmptyModel =
            if (filterMissed || filterVoicemails || filterIncoming || filterOutgoing) {
                recentItems.filter { item ->
                    when (item) {
                        is VoicemailUiColigo -> filterVoicemails
                        is CallLogUiColigo -> {
                            when {
                                filterMissed && item.resolvedDirection == "missed" -> true
                                filterIncoming && item.resolvedDirection == "incoming" -> true
                                filterOutgoing && item.resolvedDirection == "outgoing" -> true
                                else -> false
                            }
                        }
                        else -> false
                    }
                }
            } else {
                recentItems
            }

        // The message tells apart having no data at all from having everything hidden by the
        // filters.
        if (filteredEmptyModel.isEmpty()) {
            val listBuilder = ItemList.Builder()
            listBuilder.setNoItemsMessage(
                if (recentItems.isEmpty()) {
                    "No recent activity"
                } else {
                    "No matching recents found"
                }
            )
            val emptyBuilder = ListTemplate.Builder()
                .setSingleList(listBuilder.build())
                .setHeader(Header.Builder().setTitle("Recents").build())

            // The empty template still offers search and filters, so the user can loosen the
            // filters from here.
            emptyBuilder.addAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                R.drawable.icon_search
                            )
                        ).build()
                    )
                    .setBackgroundColor(CarColor.PRIMARY)
                    .setOnClickListener {
                        screenManager.push(AutoRecentsSearchScreen(carContext))
                    }
                    .build()
            )

            emptyBuilder.addAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                R.drawable.icon_action_filter_source
                            )
                        ).build()
                    )
                    .setBackgroundColor(CarColor.SECONDARY)
                    .setOnClickListener { screenManager.push(AutoRecentFiltersScreen(carContext)) }
                    .build()
            )

            return emptyBuilder.build()
        }

        // Sectioned list, one section per date
        val builder = SectionedItemTemplate.Builder()
        
        // Header with settings action
        val header = Header.Builder()
            .setTitle(carContext.getString(R.string.recents))
            .addEndHeaderAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(carContext, R.drawable.bnb_icon_settings)
                        ).build()
                    )
                    .setOnClickListener {
                        // The settings action only shows a toast; it opens no screen.
                        CarToast.makeText(
                            carContext,
                            carContext.getString(R.string.android_auto_telecom_required),
                            CarToast.LENGTH_LONG
                        ).show()
                    }
                    .build()
            )
            .build()
        builder.setHeader(header)

        // Action Strip
        builder.addAction(
            Action.Builder()
                .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.icon_search)).build())
                .setBackgroundColor(CarColor.PRIMARY)
                .setOnClickListener { screenManager.push(AutoRecentsSearchScreen(carContext)) }
                .build()
        )
        builder.addAction(
            Action.Builder()
                .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.icon_action_filter_source)).build())
                .setBackgroundColor(CarColor.SECONDARY)
                .setOnClickListener { screenManager.push(AutoRecentFiltersScreen(carContext)) }
                .build()
        )

        // Drop voicemail call logs, merge by session and group by date
        val displayItems = filteredEmptyModel.filter { !(it is CallLogUiColigo && it.isVoicemail) }
        // Call logs marked as voicemail are removed first, so each voicemail appears only once, as
        // its own voicemail row.
        val mergedRecentItems = mergeCallLogsBySessionId(displayItems)
        // groupBy keeps keys in the order they are first met, so sections follow the order of the
        // merged list. Items whose date cannot be parsed all fall under an empty title.
        val groupedItems = mergedRecentItems.groupBy { getSectionTitle(it.startTimeMillis) }

        groupedItems.forEach { (dateTitle, calls) ->
            val rowSectionBuilder = RowSection.Builder().setTitle(dateTitle)

            calls.forEach { call ->
                when (call) {
                    is CallLogUiColigo -> {
                        val direction = call.resolvedDirection
                        val rawNumber = call.getCallbackNumber(App.appContext)
                        val displayName = DataResolver.getContactNameByNumber(rawNumber ?: "")
                        
                        // return@forEach leaves only the inner calls.forEach lambda, so a call to
                        // oneself skips just this row and the rest of the section is still built.
                        if (GridProvider.INSTANCE.obtain(App.appContext).callManager.isCallingSelf(displayName)) return@forEach
                        
                        val hasAdditionalName = call.additionalName.length > 0
                        // Example: display name "Name" and additionalName "Line" give "Name <to>
                        // Line", where <to> is the R.string.to text.
                        val subTitle = if (hasAdditionalName) "$displayName" + " ${carContext.getString(R.string.to)} ${call.additionalName}" else displayName

                        // Returns at once when the avatar is cached; otherwise it starts a load,
                        // and the redraw on completion swaps the placeholder for the avatar.
                        loadUserAvatar(call.uuid, call.getAvatarUrl())
                        
                        val avatarIcon = iconCache[call.uuid] ?: getPlaceholderIcon(call)

                        // Any direction other than outgoing or missed, including an unknown one,
                        // gets the blue incoming icon.
                        val (directionRes, color) = when {
                            direction == "outgoing" -> {
                                R.drawable.ic_outgoing_call to CarColor.GREEN
                            }
                            direction == "missed" -> {
                                R.drawable.ic_missed_call to CarColor.RED
                            }
                            else -> {
                                R.drawable.ic_call_incoming to CarColor.BLUE
                            }
                        }

                        val directionIcon = CarIcon.Builder(
                            IconCompat.createWithResource(carContext, directionRes)
                        ).setTint(color).build()

                        val subtitleText = formatSubtitle(call)
                        // The two leading spaces give the icon span a character to replace (index
                        // 0 to 1), and the second space keeps the icon apart from the text.
                        val subtitleSpannable = SpannableString("  $subtitleText")
                        subtitleSpannable.setSpan(
                            CarIconSpan.create(directionIcon),
                            0, 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        rowSectionBuilder.addItem(
                            Row.Builder()
                                .setTitle(subTitle)
                                .addText(subtitleSpannable)
                                .setImage(avatarIcon, Row.IMAGE_TYPE_ICON)
                                .setOnClickListener { }
                                .addAction(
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
                                            // When no callback number can be found, the call
                                            // button does nothing.
                                            rawNumber?.let { num ->
                                                AutoCallUtils.makeCall(num, carContext)
                                            }
                                        }
                                        .build()
                                )
                                .build()
                        )
                    }
                    is VoicemailUiColigo -> {
                        val voicemail = call.voicemail
                        // A missing caller becomes an empty string instead of throwing.
                        val callerUserId = voicemail.caller ?: ""
                        // The caller ID is turned into an E.164 number, which is used both for the
                        // phonebook name lookup and for dialing.
                        val numberE164 = PhonebookUtils.getE164Number(callerUserId, App.appContext, true)
                        
                        // Resolve name and avatar
                        val rosterUser = call.rosterUser
                        // A roster display name is preferred; the phonebook name for the number is
                        // the fallback.
                        val displayName = rosterUser?.getFieldValue(RosterUser.DISPLAY_NAME)
                            ?: DataResolver.getContactNameByNumber(numberE164)
                        val avatarUrl = rosterUser?.let { 
                            resolveAvatarUrl(it.getFieldValue(RosterUser.AVATAR)) 
                        } ?: ""
                        
                        // Voicemail avatars are cached per voicemail id, not per caller, so two
                        // voicemails from one caller load their avatars separately.
                        val avatarCacheKey = "vm_${voicemail.id}"
                        if (avatarUrl.isNotEmpty() && !iconCache.containsKey(avatarCacheKey)) {
                            loadUserAvatar(avatarCacheKey, avatarUrl)
                        }
                        
                        val avatarIcon = iconCache[avatarCacheKey] ?: getPlaceholderIcon(call)

                        val addedIcon = CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                R.drawable.icon_filter_voicemail
                            )
                        ).build()

                        // The text itself starts with a space, so together with the two spaces
                        // added below there is a wider gap after the voicemail icon.
                        val subtitleText =
                            " ${carContext.getString(R.string.voicemail)} • ${call.duration} • ${TimeUtils.resolveTimeFromMillis(call.startTimeMillis)}"
                        val subtitleSpannable = SpannableString("  $subtitleText")
                        subtitleSpannable.setSpan(
                            CarIconSpan.create(addedIcon),
                            0, 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        rowSectionBuilder.addItem(
                            Row.Builder()
                                .setTitle(displayName)
                                .addText(subtitleSpannable)
                                .setImage(avatarIcon, Row.IMAGE_TYPE_ICON)
                                .setOnClickListener {
                                    // Tapping a voicemail row opens its player; the call action
                                    // below dials the caller.
                                    screenManager.push(AutoVoicemailPlayerScreen(carContext, call))   
                                }
                                .addAction(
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
                                            // An unknown caller (empty ID) makes the call action
                                            // do nothing.
                                            if (callerUserId.isNotEmpty()) {
                                                AutoCallUtils.makeCall(numberE164, carContext)
                                            }
                                        }
                                        .build()
                                )
                                .build()
                        )
                    }
                }
            }
            builder.addSection(rowSectionBuilder.build())
        }

        return builder.build()
    }

    /**
     * A date that fails to parse yields an empty section title instead of breaking the whole
     * template.
     */
    private fun getSectionTitle(timestamp: Long): String {
        return try {
            IMUtils.parseDate(timestamp, carContext)
        } catch (e: Throwable) {
            ""
        }
    }

    private fun formatSubtitle(item: CallLogUiColigo): String {
        return "${item.getDirectionLabel()} • ${TimeUtils.resolveTimeFromMillis(item.startTimeMillis)}"
    }

    /**
     * Loads the image at 128×128 with hardware bitmaps turned off, so toBitmap gets a readable
     * software bitmap. AutoUIUtils.drawAvatar turns that bitmap into the final image, and its
     * callback stores the icon under the given key and posts a redraw.
     */
    private fun loadUserAvatar(uuid: String, url: String) {
        if (iconCache.containsKey(uuid)) return

        val imageLoader = Coil.imageLoader(carContext)
        val request = ImageRequest.Builder(carContext)
            .data(url)
            .size(128, 128)
            .allowHardware(false)
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {}
                override fun onSuccess(result: Drawable) {
                    try {
                        val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)

                        AutoUIUtils.drawAvatar(
                            carContext,
                            bitmap,
                            false
                        ) { resultBitmap ->
                            val icon = CarIcon.Builder(
                                IconCompat.createWithBitmap(resultBitmap)
                            ).build()
                            iconCache[uuid] = icon
                            loadingUrls.remove(url)
                            handler.post { invalidate() }
                        }
                    } catch (e: Exception) {
                        loadingUrls.remove(url)
                    }
                }
                // A failed load leaves no cache entry, so the next template build requests the
                // image again.
                override fun onError(error: Drawable?) {
                }
            })
            .build()
        imageLoader.enqueue(request)
    }

    /**
     * Voicemails and calls each get one cached placeholder. When drawAvatar runs its callback
     * before returning, the read after it finds the new icon; otherwise this build uses the
     * bnb_icon_user resource, and the callback's redraw picks up the drawn placeholder later.
     */
    private fun getPlaceholderIcon(item: RecentItemUiColigo): CarIcon {
        val cacheKey = if (item is VoicemailUiColigo) "placeholder_voicemail" else "placeholder_call"
        return iconCache[cacheKey] ?: run {
            AutoUIUtils.drawAvatar(
                carContext,
                null,
                true,
                PictogramKey.OtherAvatarDummy
            ) { resultBitmap ->
                val icon = CarIcon.Builder(IconCompat.createWithBitmap(resultBitmap)).build()
                iconCache[cacheKey] = icon
                handler.post { invalidate() }
            }
            iconCache[cacheKey] ?: CarIcon.Builder(
                IconCompat.createWithResource(
                    carContext,
                    R.drawable.bnb_icon_user
                )
            ).build()
        }
    }

    /**
     * Waits the delay given by the event before fetching, and runs the fetch through the
     * main-thread handler.
     */
    override fun onVoicemailMessageCreated(delayMillis: Long) {
        Log.d(TAG, "onVoicemailMessageCreated")
        handler.postDelayed({
            fetchVoicemails()
        }, delayMillis)
    }
    override fun onVoicemailMessageUpdated() {
        Log.d(TAG, "onVoicemailMessageUpdated")
        fetchVoicemails()
    }
    override fun onVoicemailMessageDeleted() {
        Log.d(TAG, "onVoicemailMessageDeleted")
        fetchVoicemails()
    }

    override fun onEventBusJoined() { Log.d(TAG, "onEventBusJoined") }
    override fun onEventBusError(error: GridError?) { Log.e(TAG, "onEventBusError: ${error?.errorMessage}") }

    companion object {
        /**
         * Companion state is shared by all instances for the life of the process: the roster and
         * phonebook clients and an icon cache holding both avatars and placeholders.
         */
        private const val TAG = "AutoRecentsScreen"

        // Shared by all screen instances.
        private var sharedRosterClient: RosterGroupedClient? = null
        private var sharedPhonebookClient: PhonebookGroupedClient? = null

        private val iconCache = mutableMapOf<String, CarIcon>()
    }
}
