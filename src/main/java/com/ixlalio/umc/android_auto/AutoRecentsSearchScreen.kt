/*
 * An Android Auto screen that searches recent calls and voicemails by name or number. On start it
 * subscribes to call-log and event-bus updates and loads both lists. Each load replaces only its
 * own kind of item in the shared recentItems list while holding the screen's monitor, re-sorts the
 * list newest first, and posts invalidate() to the main handler. onGetTemplate filters that list
 * by the current query. While the user types it shows a search template with plain matching rows;
 * after a submit, or a tap on a match, it shows a sectioned template grouped by date, with
 * avatars, direction glyphs and call buttons. Avatars load asynchronously through Coil into the
 * shared icon cache, and each finished load triggers another redraw.
 */
package com.ixlalio.umc.android_auto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarIconSpan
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
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.callhistory.CallLog
import com.galvevik.vera.grid.callhistory.CallLogListener
import com.galvevik.vera.grid.callhistory.CallLogProvider
import com.galvevik.vera.grid.callhistory.clients.CallHistory
import com.galvevik.vera.grid.data.DataProviderObtainingCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.eventbus.EventBusListener
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.RosterUser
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
 * Acts as a lifecycle observer that starts and stops the subscriptions, as a CallLogListener for
 * call-history changes and as an EventBusListener for voicemail events; the car host calls
 * onGetTemplate again after each invalidate().
 */
class AutoRecentsSearchScreen(carContext: CarContext) :
    Screen(carContext),
    DefaultLifecycleObserver,
    CallLogListener,
    EventBusListener {

    companion object {
        private const val TAG = "AutoRecentsSearch"
        /**
         * Caps the matches that onGetTemplate takes, applied after filtering. Because recentItems
         * is sorted newest first, 45 matches become the 30 newest. The sectioned view can show
         * fewer, since merged sessions and skipped self-calls drop rows.
         */
        private const val MAX_ITEMS_TO_SHOW = 30
        // Avatar and placeholder icons shared by all instances, keyed by user id or placeholder key
        val iconCache = mutableMapOf<String, CarIcon>()
    }

    /**
     * The current search text. An empty query produces no result rows at all; it does not list
     * every item.
     */
    private var searchQuery = ""
    /**
     * Chooses between the typing view and the sectioned results. A submit or a tap on a match sets
     * it; changed text or the header search action clears it.
     */
    private var isSubmitted = false
    /**
     * Call logs and voicemails together, newest first. Each writer builds a new list and replaces
     * this reference inside synchronized on the screen.
     */
    private var recentItems: List<RecentItemUiColigo> = emptyList()
    private val vmRepo = VoicemailRepository()
    /**
     * A main-looper handler that brings every background result and redraw back to the main
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * True while a debounced redraw is queued, so keystrokes within the 300 ms window share one
     * invalidate.
     */
    private var isUpdatePending = false
    /**
     * Contact names by number, filled lazily by getCachedDisplayName and kept for the screen's
     * lifetime, so the per-keystroke filter does not repeat lookups.
     */
    private val nameCache = mutableMapOf<String, String>()

    // --- Lifecycle ---

    init {
        // Registering here makes the onStart and onStop overrides below follow this screen's
        // lifecycle.
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    /**
     * The first call posts an invalidate 300 ms later, and later calls do nothing until it fires.
     * For example, keystrokes at 0, 100 and 250 ms produce one invalidate at 300 ms, which reads
     * the query as of the last keystroke.
     */
    private fun invalidateDebounced() {
        if (!isUpdatePending) {
            isUpdatePending = true
            handler.postDelayed({
                isUpdatePending = false
                invalidate()
            }, 300)
        }
    }

    /**
     * Subscribes before fetching, so changes that arrive during the initial load still trigger a
     * refetch. When eventBusManager is null, no voicemail events arrive and only this initial
     * fetch fills the voicemails.
     */
    override fun onStart(owner: LifecycleOwner) {
        val grid = GridProvider.INSTANCE.obtain(App.appContext)

        grid.callLogManager.subscribe(this)
        grid.eventBusManager?.subscribe(this)

        fetchCallLogsManually()
        fetchVoicemails()
    }

    /**
     * Removes the same two listeners that onStart added, so a stopped screen stops refetching.
     */
    override fun onStop(owner: LifecycleOwner) {
        val grid = GridProvider.INSTANCE.obtain(App.appContext)
        grid.callLogManager.unsubscribe(this)
        grid.eventBusManager?.unsubscribe(this)
    }

    // --- Data Fetching ---

    override fun onCallLogAdded(callLog: CallLog) {
        // Every kind of call-log change reloads the whole history instead of patching the single
        // entry.
        fetchCallLogsManually()
    }

    override fun onCallLogUpdated(callLog: CallLog) {
        fetchCallLogsManually()
    }

    override fun onCallLogRemoved(callLog: CallLog) {
        fetchCallLogsManually()
    }

    override fun onCallLogList() {
        fetchCallLogsManually()
    }

    override fun onError() {
    }

    override fun onVoicemailMessageCreated(delayInMillis: Long) {
        // The event supplies its own delay, so the fetch waits that long on the main handler;
        // fetchVoicemails then does its work on a new thread.
        handler.postDelayed({ fetchVoicemails() }, delayInMillis)
    }

    override fun onVoicemailMessageUpdated() {
        fetchVoicemails()
    }

    override fun onVoicemailMessageDeleted() {
        fetchVoicemails()
    }

    override fun onEventBusJoined() {
    }

    override fun onEventBusError(error: GridError?) {
    }

    /**
     * Starts a new thread on each call. If the first read returns null, it refreshes the token and
     * reads once more. Each voicemail whose caller is non-empty is paired with the roster user
     * whose extension equals that caller.
     */
    private fun fetchVoicemails() = Thread {
        try {
            var vms = vmRepo.voicemails
            if (vms == null) {
                vmRepo.refreshToken()
                vms = vmRepo.voicemails
            }

            // A second null read returns without touching recentItems, so the voicemails already
            // shown stay.
            if (vms == null) return@Thread

            val items = vms.map { vm ->
                val user = vm.caller?.takeIf { it.isNotEmpty() }?.let { getRosterUser(it) }
                VoicemailUiColigo(vm, user)
            }
            // Only the call-log items are kept from the current list, so the new voicemails
            // replace the old ones instead of adding to them. Inside this lambda, this is the
            // screen, the same monitor the call-log callback locks.
            synchronized(this) {
                val callLogs = recentItems.filterIsInstance<CallLogUiColigo>()
                recentItems = (callLogs + items).sortedByDescending { it.startTimeMillis }
            }
            // Runs on the worker thread, so the redraw is posted to the main handler.
            handler.post { invalidate() }
        } catch (e: Throwable) {
            Log.e(TAG, "Error fetching voicemails", e)
        }
    }.start()


    /**
     * Asks the provider for the call history. A null history or a null calls list ends the
     * callback without any change. A call with no caller is kept only when it is outgoing.
     */
    private fun fetchCallLogsManually() {
        CallLogProvider.INSTANCE.obtain(object : DataProviderObtainingCallback<CallHistory> {
            override fun onSuccess(callHistory: CallHistory?) {
                val calls = callHistory?.calls ?: return

                val uiCalls = calls
                    .filter { it.caller != null || it.isDirectionOutgoing }
                    .map { CallLogUiColigo(it) }

                // Locks the outer screen rather than the callback object, so this write shares its
                // monitor with fetchVoicemails.
                synchronized(this@AutoRecentsSearchScreen) {
                    val voicemails = recentItems.filterIsInstance<VoicemailUiColigo>()
                    recentItems = (uiCalls + voicemails).sortedByDescending { it.startTimeMillis }
                }
                handler.post { invalidate() }
            }

            // A failed load leaves the list as it is and shows no message.
            override fun onError(description: String?) {
            }
        })
    }

    /**
     * Returns null when no roster is available or no user matches. It scans all users linearly on
     * every call.
     */
    private fun getRosterUser(extension: String): RosterUser? {
        val roster = RosterProvider.INSTANCE.get() ?: return null
        // The first user whose extension field equals the given string wins.
        return roster.users.firstOrNull {
            it?.getFieldValue(RosterUser.EXTENSION) == extension
        }
    }

    // --- Search Template Actions ---

    private val searchCallback = object : SearchTemplate.SearchCallback {
        // Stores the text every time, but only leaves the results view and schedules a redraw when
        // the text differs. A repeated callback with the same text therefore keeps a submitted
        // search on screen.
        override fun onSearchTextChanged(searchText: String) {
            val oldQuery = searchQuery
            searchQuery = searchText
            if (oldQuery != searchText) {
                isSubmitted = false
                invalidateDebounced()
            }
        }

        // A submit always moves to the results view, even when the text is unchanged; the redraw
        // is still debounced.
        override fun onSearchSubmitted(searchText: String) {
            searchQuery = searchText
            isSubmitted = true
            invalidateDebounced()
        }
    }

    /**
     * Filters on every redraw, case-insensitively, against both the name and the number. For
     * example, the query "55" matches a number "+1 555 0100" or any name containing "55".
     */
    override fun onGetTemplate(): Template {
        val filteredItems = if (searchQuery.isNotEmpty()) {
            recentItems.filter { item ->
                val (callerNumber, displayName) = numberAndName(item)
                displayName.contains(searchQuery, ignoreCase = true) ||
                        callerNumber.contains(searchQuery, ignoreCase = true)
            }
        } else {
            emptyList()
        }.take(MAX_ITEMS_TO_SHOW)

        // Only a non-empty submitted query reaches the sectioned view. Submitting an empty query
        // stays in the typing view with the hint.
        if (isSubmitted && searchQuery.isNotEmpty()) {
            return getSectionedResultsTemplate(filteredItems)
        }

        var builder = ItemList.Builder()

        if (searchQuery.isEmpty()) {
            builder.setNoItemsMessage("Type to search recents...")
        } else {
            if (filteredItems.isEmpty()) {
                builder.setNoItemsMessage("No results found")
            } else {
                // An unsubmitted query lists its matches here so the query stays editable.
                // Tapping a match opens the sectioned template.
                filteredItems.forEach { item ->
                    val (number, name) = numberAndName(item)
                    builder.addItem(
                        Row.Builder()
                            .setTitle(name.ifBlank { number })
                            .setOnClickListener {
                                // Tapping any match shows the sectioned view for the whole query,
                                // not only for that item. The redraw happens at once here, without
                                // the debounce.
                                isSubmitted = true
                                invalidate()
                            }
                            .build()
                    )
                }
            }
        }

        // setInitialSearchText passes the stored query back, so rebuilding the template keeps the
        // field's text. The keyboard does not open by itself.
        return SearchTemplate.Builder(searchCallback)
            .setItemList(builder.build())
            .setHeaderAction(Action.BACK)
            .setSearchHint("Search recents...")
            .setShowKeyboardByDefault(false)
            .setInitialSearchText(searchQuery)
            .build()
    }

    /**
     * The number and the name a recent item is searched and listed by. A call's blank stored name,
     * and a voicemail without a roster user, fall back to the contact name for the number.
     */
    private fun numberAndName(item: RecentItemUiColigo): Pair<String, String> = when (item) {
        is CallLogUiColigo -> item.getCalleeOrCallerDependingOnDirection()
            .let { it to item.name.ifBlank { getCachedDisplayName(it) } }
        is VoicemailUiColigo -> (item.voicemail.caller ?: "")
            .let { it to (item.rosterUser?.getFieldValue(RosterUser.DISPLAY_NAME) ?: getCachedDisplayName(it)) }
        else -> "" to ""
    }

    /**
     * getOrPut keeps the first result of the resolver for a number and reuses it on later calls
     * for as long as this screen exists.
     */
    private fun getCachedDisplayName(number: String): String {
        return nameCache.getOrPut(number) {
            DataResolver.getContactNameByNumber(number)
        }
    }

    /**
     * The header shows the query. Its search action returns to the typing view with the query
     * intact, because only isSubmitted changes.
     */
    private fun getSectionedResultsTemplate(items: List<RecentItemUiColigo>): Template {
        val sectionedTemplateBuilder = SectionedItemTemplate.Builder()

        val header = Header.Builder()
            .setTitle("Search: $searchQuery")
            .setStartHeaderAction(Action.BACK)
            .addEndHeaderAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                R.drawable.icon_search
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        isSubmitted = false
                        invalidate()
                    }
                    .build()
            )
            .build()
        sectionedTemplateBuilder.setHeader(header)

        // An empty result still needs a section, so a single row without a click action shows the
        // message.
        if (items.isEmpty()) {
            val noResultSection = RowSection.Builder()
                .addItem(
                    Row.Builder()
                        .setTitle("No results found")
                        .build()
                )
                .build()
            sectionedTemplateBuilder.addSection(noResultSection)
        } else {
            // Call-log entries flagged as voicemail are dropped, while VoicemailUiColigo items
            // pass the filter. The remaining entries are merged by session id before grouping.
            val calls = items
                .filter { !(it is CallLogUiColigo && it.isVoicemail) }
            val mergedCalls = mergeCallLogsBySessionId(calls)

            // groupBy keeps the order in which each title first appears. Since the input is newest
            // first, the newest group comes first.
            val grouped = mergedCalls.groupBy { getSectionTitle(it.startTimeMillis) }

            grouped.forEach { (standardTitle, sectionItems) ->
                val sectionBuilder = RowSection.Builder().setTitle(standardTitle)
                sectionItems.forEach { item ->
                    when (item) {
                        is CallLogUiColigo -> {
                            val direction = item.resolvedDirection
                            val number = item.getCallbackNumber(App.appContext)
                            // The title uses the contact name resolved for the callback number,
                            // not the item's stored name. A null number is looked up as an empty
                            // string.
                            val displayName = DataResolver.getContactNameByNumber(number ?: "")

                            // Rows whose resolved name counts as calling oneself are skipped;
                            // return@forEach ends only this item's iteration.
                            if (GridProvider.INSTANCE.obtain(App.appContext).callManager.isCallingSelf(displayName)) return@forEach

                            var suffix = ""
                            // A non-empty additionalName is appended after the localized "to"
                            // string, separated by spaces.
                            if (item.additionalName.isNotEmpty()) {
                                suffix = " " + carContext.getString(R.string.to) + " " + item.additionalName
                            }

                            var finalTitle = "$displayName$suffix"

                            // This only starts a load. Until the load finishes, the placeholder is
                            // shown, and the load's own invalidate swaps in the avatar.
                            loadUserAvatar(item.uuid, item.getAvatarUrl())
                            val avatar = iconCache[item.uuid] ?: getPlaceholderIcon(item)

                            // "outgoing" and "missed" get their own glyph and tint; any other
                            // direction gets the blue incoming glyph.
                            val glyphRes = when (direction) {
                                "outgoing" -> Pair(R.drawable.ic_outgoing_call, CarColor.GREEN)
                                "missed" -> Pair(R.drawable.ic_missed_call, CarColor.RED)
                                else -> Pair(R.drawable.ic_call_incoming, CarColor.BLUE)
                            }

                            val inlineGlyphIcon = CarIcon.Builder(
                                IconCompat.createWithResource(carContext, glyphRes.first)
                            )
                                .setTint(glyphRes.second)
                                .build()

                            val subtitleText = formatSubtitle(item)
                            // The span covers index 0 to 1, so the first of the two leading spaces
                            // becomes the glyph and the second separates it from the text.
                            val subtitle = SpannableString("  $subtitleText")
                            subtitle.setSpan(
                                CarIconSpan.create(inlineGlyphIcon),
                                0,
                                1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )

                            // The row tap does nothing. Only the call action dials, and only when
                            // a callback number exists.
                            sectionBuilder.addItem(
                                Row.Builder()
                                    .setTitle(finalTitle)
                                    .addText(subtitle)
                                    .setImage(avatar, Row.IMAGE_TYPE_ICON)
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
                                                number?.let { AutoCallUtils.makeCall(it, carContext) }
                                            }
                                            .build()
                                    )
                                    .build()
                            )
                        }
                        is VoicemailUiColigo -> {
                            val vm = item.voicemail
                            // The caller is converted to E.164 form for both the lookup and the
                            // call. A null caller leaves the number null, so the call button does
                            // nothing.
                            val number = vm.caller?.let {
                                PhonebookUtils.getE164Number(
                                    it,
                                    App.appContext, true
                                )
                            }
                            // The roster display name is preferred; without a roster user, the
                            // name comes from the contact lookup of the converted number.
                            var displayName =
                                item.rosterUser?.getFieldValue(RosterUser.DISPLAY_NAME) ?: DataResolver.getContactNameByNumber(number ?: "")
                            val avatarUrl = item.rosterUser?.let {
                                resolveAvatarUrl(it.getFieldValue(RosterUser.AVATAR))
                            } ?: ""

                            // Voicemail avatars are cached under "vm_" plus the voicemail id, so
                            // each voicemail has its own entry apart from the call-log uuids in
                            // the shared cache.
                            val vmId = "vm_${vm.id}"
                            loadUserAvatar(vmId, avatarUrl)
                            val avatar = iconCache[vmId] ?: getPlaceholderIcon(item)
                            val voicemailGlyphIcon = CarIcon.Builder(
                                IconCompat.createWithResource(carContext, R.drawable.icon_filter_voicemail)
                            ).build()
                            // This text already starts with a space, and two more are prepended
                            // below; the first character is replaced by the voicemail glyph span.
                            val voicemailSubtitle =
                                " ${carContext.getString(R.string.voicemail)} • ${item.duration} • ${TimeUtils.resolveTimeFromMillis(item.startTimeMillis)}"
                            val spannedVoicemailSubtitle = SpannableString("  $voicemailSubtitle")
                            spannedVoicemailSubtitle.setSpan(
                                CarIconSpan.create(voicemailGlyphIcon),
                                0,
                                1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )

                            sectionBuilder.addItem(
                                Row.Builder()
                                    .setTitle(displayName)
                                    .addText(spannedVoicemailSubtitle)
                                    .setImage(avatar, Row.IMAGE_TYPE_ICON)
                                    .setOnClickListener {
                                        // Tapping the row opens the player for this voicemail
                                        // item; the trailing action calls the caller back instead.
                                        screenManager.push(AutoVoicemailPlayerScreen(carContext, item))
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
                                                number?.let { AutoCallUtils.makeCall(it, carContext) }
                                            }
                                            .build()
                                    )
                                    .build()
                            )
                        }
                    }
                }
                sectionedTemplateBuilder.addSection(sectionBuilder.build())
            }
        }
        return sectionedTemplateBuilder.build()
    }

    /**
     * Two items share a section exactly when IMUtils.parseDate returns the same string for their
     * timestamps.
     */
    private fun getSectionTitle(timestamp: Long): String {
        return IMUtils.parseDate(timestamp, App.appContext)
    }

    /**
     * Returns at once when the key is already cached. Otherwise it asks Coil for a 128×128 image
     * with hardware bitmaps disabled, so the result can be copied into an ARGB bitmap and drawn
     * on.
     */
    private fun loadUserAvatar(userId: String, avatarUrl: String?) {
        if (iconCache.containsKey(userId)) return

        val request = ImageRequest.Builder(carContext)
            .data(avatarUrl)
            .size(128, 128)
            .allowHardware(false)
            .target(object : Target {
                override fun onSuccess(result: Drawable) {
                    try {
                        // drawAvatar reports the finished bitmap through its callback, which
                        // caches the icon under userId and posts a redraw.
                        val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)
                        AutoUIUtils.drawAvatar(
                            carContext = carContext,
                            baseBitmap = bitmap,
                            isPlaceholder = false
                        ) { scaledBitmap ->
                            iconCache[userId] = CarIcon.Builder(IconCompat.createWithBitmap(scaledBitmap)).build()
                            handler.post { invalidate() }
                        }
                    } catch (e: Exception) {
                        // The placeholder stays if the avatar can't be drawn
                    }
                }

                // A failed load stores nothing, so the next redraw that reaches this method
                // enqueues the request again.
                override fun onError(errorDrawable: Drawable?) {}
                override fun onStart(placeholder: Drawable?) {}
            })
            .build()
        Coil.imageLoader(carContext).enqueue(request)
    }

    /**
     * Joins the direction label and the time with a bullet, as in "<label> • <time>".
     */
    private fun formatSubtitle(item: CallLogUiColigo): String {
        return "${item.getDirectionLabel()} • ${TimeUtils.resolveTimeFromMillis(item.startTimeMillis)}"
    }

    /**
     * Keeps one placeholder per kind, under two cache keys. On a miss it asks drawAvatar for one
     * and returns the cache if the callback has already filled it. Otherwise it returns a plain
     * circle for this pass, and the callback's invalidate brings in the drawn placeholder on the
     * next redraw.
     */
    private fun getPlaceholderIcon(item: RecentItemUiColigo): CarIcon {
        val key = if (item is VoicemailUiColigo) "placeholder_voicemail" else "placeholder_call"
        iconCache[key]?.let { return it }

        AutoUIUtils.drawAvatar(carContext, null, true, PictogramKey.OtherAvatarDummy) { scaledBitmap ->
            iconCache[key] = CarIcon.Builder(IconCompat.createWithBitmap(scaledBitmap)).build()
            handler.post { invalidate() }
        }

        return iconCache[key] ?: run {
            val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#BD95E9") }
            // Centre 64,64 with radius 64 fills the 128×128 bitmap edge to edge. This fallback is
            // not cached, so it is rebuilt until the drawn placeholder arrives.
            canvas.drawCircle(64f, 64f, 64f, paint)
            CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
        }
    }
}
