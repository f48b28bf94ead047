/*
 * An Android Auto screen that lists voicemails in date sections and lets the driver open a
 * voicemail or call the sender back. Each onStart subscribes to roster and event-bus updates and
 * starts a fetch, and onStop unsubscribes. A fetch runs on its own thread: it pairs each voicemail
 * with a roster user, sorts newest first, stores the list and posts a redraw to the main looper.
 * onGetTemplate reads that list, and row building starts Coil avatar loads into a companion-level
 * icon cache, each of which posts another redraw when it is ready.
 */
package com.ixlalio.umc.android_auto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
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
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.eventbus.EventBusListener
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.galvevik.vera.grid.voicemail.viewmodel.VoicemailRepository
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.grid.compose.viewmodel.VoicemailUiColigo
import com.ixlalio.umc.helper.DataResolver
import com.ixlalio.umc.utils.common.time.IMUtils
import com.ixlalio.umc.utils.common.time.TimeUtils
import com.ixlalio.umca.App
import java.util.concurrent.atomic.AtomicInteger

/**
 * When onInvalidate is non-null, it replaces invalidate() for redraws after fetches and avatar
 * loads, but not for the placeholder redraw.
 */
class AutoVoicemailsScreen(
    carContext: CarContext,
    private val onInvalidate: (() -> Unit)? = null
) : Screen(carContext), DefaultLifecycleObserver, EventBusListener {

    /**
     * Created and registered with RosterProvider only on the first onStart, then kept across
     * stop/start so registration happens once.
     */
    private var rosterClient: RosterGroupedClient? = null

    /**
     * Written by the fetch thread and read by onGetTemplate on the main thread.
     */
    @Volatile
    private var voicemailItems: List<VoicemailUiColigo> = emptyList()
    /**
     * Each fetch takes the next number, and only a fetch whose number is still current may store
     * its list. Fetches 1 and 2 start and 1 ends last: 1 != 2, so its list is dropped.
     */
    private val fetchGeneration = AtomicInteger()
    /**
     * Cleared after the first fetch ends, even when it fails, so the screen moves from the spinner
     * to the empty message or the list.
     */
    private var isInitialLoading = true
    private val vmRepo = VoicemailRepository()
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Avatar URLs with a request in flight, so rows sharing a URL don't enqueue duplicate loads.
     */
    internal val loadingUrls = mutableSetOf<String>()

    init {
        // Needed for onStart and onStop below to be called.
        lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        val grid = GridProvider.INSTANCE.obtain(App.appContext)
        if (rosterClient == null) {
            rosterClient = RosterGroupedClient().also { RosterProvider.INSTANCE.register(it) }
        }
        rosterClient?.subscribe(rosterUpdateCallback)
        grid.eventBusManager?.subscribe(this)
        fetchVoicemails()
    }

    override fun onStop(owner: LifecycleOwner) {
        val grid = GridProvider.INSTANCE.obtain(App.appContext)
        rosterClient?.unsubscribe(rosterUpdateCallback)
        grid.eventBusManager?.unsubscribe(this)
    }

    private fun fetchVoicemails() {
        Log.d(TAG, "fetchVoicemails: starting")
        // Taken on the calling thread, before the worker starts, so the order of generations
        // follows the order of calls.
        val generation = fetchGeneration.incrementAndGet()
        Thread {
            try {
                var voicemails = vmRepo.voicemails
                // A null list gets one token refresh and one retry. If it is still null, the old
                // list stays, but the loading flag is still cleared and a redraw posted.
                if (voicemails == null) {
                    vmRepo.refreshToken()
                    voicemails = vmRepo.voicemails
                }
                voicemails?.let { list ->
                    val mapped = list.map { voicemail ->
                        val senderId = voicemail.caller ?: ""
                        val user = DataResolver.findRosterUser(senderId)
                        VoicemailUiColigo(
                            voicemail = voicemail,
                            rosterUser = user
                        )
                    }.sortedByDescending { it.startTimeMillis }
                    // Only the most recently started fetch may replace the list.
                    synchronized(fetchGeneration) {
                        if (generation == fetchGeneration.get()) voicemailItems = mapped
                    }
                }
                // Outside the let block, so it is also cleared when no list was returned.
                isInitialLoading = false
                // The redraw is posted so it runs on the main looper rather than the worker
                // thread.
                handler.post {
                    if (onInvalidate != null) onInvalidate.invoke() else invalidate()
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Error fetching voicemails", t)
                isInitialLoading = false
                handler.post {
                    if (onInvalidate != null) onInvalidate.invoke() else invalidate()
                }
            }
        }.start()
    }

    override fun onGetTemplate(): Template {
        // The spinner shows only before the first fetch ends; later refetches keep showing the
        // current list.
        if (voicemailItems.isEmpty() && isInitialLoading) {
            return ListTemplate.Builder()
                .setLoading(true)
                .setHeader(
                    Header.Builder()
                        .setTitle(carContext.getString(R.string.voicemail))
                        .build()
                )
                .build()
        }

        // Reached after loading ends with no voicemails, including when every fetch so far has
        // failed or returned null.
        if (voicemailItems.isEmpty()) {
            return ListTemplate.Builder()
                .setSingleList(
                    ItemList.Builder()
                        .setNoItemsMessage("No voicemails")
                        .build()
                )
                .setHeader(
                    Header.Builder()
                        .setTitle(carContext.getString(R.string.voicemail))
                        .build()
                )
                .build()
        }

        val sectionedBuilder = SectionedItemTemplate.Builder()

        sectionedBuilder.setHeader(
            Header.Builder()
                .setTitle(carContext.getString(R.string.voicemail))
                .addEndHeaderAction(
                    Action.Builder()
                        .setIcon(
                            CarIcon.Builder(
                                IconCompat.createWithResource(
                                    carContext,
                                    R.drawable.bnb_icon_settings
                                )
                            ).build()
                        )
                        .setOnClickListener {
                            // The header action only shows this toast.
                            CarToast.makeText(
                                carContext,
                                carContext.getString(R.string.android_auto_telecom_required),
                                CarToast.LENGTH_LONG
                            ).show()
                        }
                        .build()
                )
                .build()
        )

        // groupBy keeps first-seen order, so with the list sorted newest first, sections and the
        // rows in them also run newest first. Items whose date fails to parse share one section
        // with an empty title.
        val groupedItems = voicemailItems.groupBy { item -> getSectionTitle(item.startTimeMillis) }

        for ((title, items) in groupedItems) {
            val sectionBuilder = RowSection.Builder().setTitle(title)
            for (item in items) {
                sectionBuilder.addItem(createRow(item))
            }
            sectionedBuilder.addSection(sectionBuilder.build())
        }

        return sectionedBuilder.build()
    }

    private fun createRow(item: VoicemailUiColigo): Row {
        val vm = item.voicemail
        // The caller in E.164 form, or null when there is no caller; the call button uses it.
        val senderNumber = vm.caller?.let {
            PhonebookUtils.getE164Number(
                it,
                App.appContext,
                true
            )
        }

        val user = item.rosterUser
        
        // Title fallback order: roster display name, contact name for the number, raw caller text,
        // then the generic voicemail label.
        val title = user?.getFieldValue(RosterUser.DISPLAY_NAME)
            ?: senderNumber?.let { DataResolver.getContactNameByNumber(it) }
            ?: vm.caller?.toString() ?: carContext.getString(R.string.voicemail)

        // Keyed by voicemail id, so two voicemails from one sender get separate cache entries.
        // While the URL is in flight, the second key is skipped and loaded on a later redraw.
        val userId = "vm_${vm.id}"
        val avatarUrl = user?.let { resolveAvatarUrl(it.getFieldValue(RosterUser.AVATAR)) } ?: ""

        // The load starts while the template is being built; this render uses the placeholder and
        // the finished load triggers a redraw.
        if (avatarUrl.isNotEmpty() && !iconCache.containsKey(userId)) {
            loadUserAvatar(userId, avatarUrl)
        }

        val avatarIcon = iconCache[userId] ?: getPlaceholderIcon()
        
        val vmIcon = CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.icon_filter_voicemail)).build()

        // With the extra prefix below, the text becomes two spaces, then " Voicemail • duration •
        // time". Span index 0 to 1 turns the first space into the voicemail icon.
        val metadata = " ${carContext.getString(R.string.voicemail)} • ${item.duration} • ${TimeUtils.resolveTimeFromMillis(item.startTimeMillis)}"

        val metadataSpannable = SpannableString("  $metadata").apply {
            setSpan(
                CarIconSpan.create(vmIcon),
                0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        return Row.Builder()
            .setTitle(title)
            .addText(metadataSpannable)
            .setImage(avatarIcon, Row.IMAGE_TYPE_LARGE)
            .setOnClickListener {
                // Tapping the row opens the player screen for this voicemail.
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
                        // Without a resolved number the call button does nothing.
                        senderNumber?.let { AutoCallUtils.makeCall(it, carContext) }
                    }
                    .build()
            )
            .build()
    }

    private fun getSectionTitle(timeMillis: Long): String {
        return try {
            // Any failure becomes an empty title instead of breaking template building.
            IMUtils.parseDate(timeMillis, carContext)
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Any roster change refetches the whole list so names and avatars pick up the new roster data.
     */
    private val rosterUpdateCallback = DataClientItemsUpdateCallback { _ ->
        fetchVoicemails()
    }

    override fun onVoicemailMessageCreated(delayMillis: Long) {
        Log.d(TAG, "onVoicemailMessageCreated")
        // The refetch waits for the delay supplied by the event.
        handler.postDelayed({ fetchVoicemails() }, delayMillis)
    }

    override fun onVoicemailMessageUpdated() {
        Log.d(TAG, "onVoicemailMessageUpdated")
        fetchVoicemails()
    }

    override fun onVoicemailMessageDeleted() {
        Log.d(TAG, "onVoicemailMessageDeleted")
        fetchVoicemails()
    }

    /**
     * Only logged; joining the bus does not trigger a fetch.
     */
    override fun onEventBusJoined() {
        Log.d(TAG, "onEventBusJoined")
    }

    override fun onEventBusError(gridError: GridError?) {
        Log.e(TAG, "onEventBusError: ${gridError?.errorMessage}")
    }

    companion object {
        private const val TAG = "AutoVoicemailsScreen"
        /**
         * Shared by every instance of this screen and kept after a screen goes away. It holds both
         * avatar icons and the placeholder.
         */
        private val iconCache = mutableMapOf<String, CarIcon>()
    }

    private fun loadUserAvatar(userId: String, avatarUrl: String) {
        // Skips keys that are already cached and URLs that already have a request in flight.
        if (iconCache.containsKey(userId) || loadingUrls.contains(avatarUrl)) return
        loadingUrls.add(avatarUrl)
        val request = ImageRequest.Builder(carContext)
            .data(avatarUrl)
            .size(128, 128)
            .allowHardware(false)
            .target(object : Target {
                override fun onSuccess(result: Drawable) {
                    try {
                        val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)
                        // Called with false and a real bitmap; the placeholder path calls the same
                        // helper with null and true.
                        AutoUIUtils.drawAvatar(
                            carContext,
                            bitmap,
                            false
                        ) { resultBitmap ->
                            iconCache[userId] = CarIcon.Builder(IconCompat.createWithBitmap(resultBitmap)).build()
                            loadingUrls.remove(avatarUrl)
                            handler.post {
                                if (onInvalidate != null) onInvalidate.invoke() else invalidate()
                            }
                        }
                    } catch (_: Exception) {
                        // A failed conversion releases the URL without caching, so a later render
                        // retries.
                        loadingUrls.remove(avatarUrl)
                    }
                }

                override fun onError(error: Drawable?) {
                    // A failed download also just releases the URL, and the row keeps the
                    // placeholder until a later render retries.
                    loadingUrls.remove(avatarUrl)
                }
                override fun onStart(placeholder: Drawable?) {}
            }).build()
        Coil.imageLoader(carContext).enqueue(request)
    }

    /**
     * Cached under a fixed key in the shared icon cache. If drawAvatar calls back at once, the
     * drawn icon is returned here. Otherwise a plain circle is returned and the callback later
     * posts invalidate() directly.
     */
    private fun getPlaceholderIcon(): CarIcon {
        val placeholderKey = "placeholder_voicemail"
        iconCache[placeholderKey]?.let { return it }

        AutoUIUtils.drawAvatar(
            carContext,
            null,
            true
        ) { resultBitmap ->
            iconCache[placeholderKey] = CarIcon.Builder(IconCompat.createWithBitmap(resultBitmap)).build()
            handler.post { invalidate() }
        }

        // Plain circle until the drawn placeholder is cached
        return iconCache[placeholderKey] ?: run {
            // A 128x128 bitmap with a circle centred at (64, 64) and radius 64, so the circle
            // fills the whole square.
            val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).also { canvas ->
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.color = Color.parseColor("#BD95E9")
                canvas.drawCircle(64f, 64f, 64f, paint)
            }
            CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
        }
    }
}
