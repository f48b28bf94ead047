/*
 * Shows a car-screen list of voicemails fetched over REST, grouped into sections by date, with
 * caller avatars loaded in the background. On each start the screen fetches the voicemails on the
 * IO dispatcher. It retries while the REST connector is not yet available, then matches each
 * calling number against locally stored contacts to find an avatar path. Each state change goes
 * through onInvalidate, and onGetTemplate then renders one of three states: loading, empty, or a
 * sectioned list sorted newest first. Rows start with a shared default icon and kick off a Coil
 * load that stores the finished avatar in the companion iconCache and invalidates again, while
 * loadingItemIds stops the same item from being loaded twice at once.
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
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarIconSpan
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SectionedItemList
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import com.galvevik.vera.R
import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.database.entity.ContactType
import com.galvevik.vera.swyx.entity.model.VoiceMessage
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.utils.common.time.IMUtils
import com.ixlalio.umc.utils.common.time.TimeUtils
import com.ixlalio.umca.App
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself as an observer of its own lifecycle, so the data reload is tied to onStart
 * rather than to construction; the caller supplies onInvalidate to trigger template rebuilds.
 */
class SwyxAutoVoicemailsScreen(carContext: CarContext, private val onInvalidate: () -> Unit) : Screen(carContext),
    DefaultLifecycleObserver {

    /**
     * Each voicemail paired with the avatar path of the contact whose number matched, or null when
     * no contact number matched.
     */
    private var voicemails = listOf<Pair<VoiceMessage, String?>>()
    private var isLoading = true
    private val tag = "SwyxAutoVoicemailsScreen"
    /**
     * A synchronized set, because ids are added during template building and removed from Coil
     * callbacks and IO coroutines.
     */
    private val loadingItemIds = Collections.synchronizedSet(mutableSetOf<String>())

    companion object {
        // Lives in the companion, so cached icons outlast one screen instance and are shared by
        // all of them; entries go away only through clearCache.
        private val iconCache = mutableMapOf<String, CarIcon>()
        
        fun clearCache() {
            iconCache.clear()
        }
    }

    init {
        lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Resets to the loading template on every start, so returning to the screen always
        // refetches.
        isLoading = true
        onInvalidate()
        lifecycleScope.launch {
            val loadedVoicemails = withContext(Dispatchers.IO) {
                Log.d(tag, "Loading voicemails...")
                try {
                    val accessToken = SessionManager(App.appContext).getAccessToken()
                    if (accessToken == null) {
                        Log.e(tag, "Access token is null.")
                        return@withContext emptyList<VoiceMessage>()
                    }

                    var restConnector = SwyxLoginManager.restConnector

                    var retries = 0
                    // Polls at most five times, one second apart, so the worst case waits about
                    // five seconds before giving up with an empty list.
                    while (restConnector == null && retries < 5) {
                        delay(1000.toDuration(DurationUnit.MILLISECONDS))
                        restConnector = SwyxLoginManager.restConnector
                        Log.d(tag, "Retrying to get REST connector...")
                        retries++
                    }

                    if (restConnector == null) {
                        Log.e(tag, "REST connector is null after multiple retries.")
                        return@withContext emptyList<VoiceMessage>()
                    }

                    // A null response and an unsuccessful one are both treated as no voicemails.
                    val response = restConnector.getAllVoiceMessages(accessToken)
                    if (response?.isSuccessful == true) {
                        val voicemails = response.body()
                        Log.d(tag, "Successfully fetched ${voicemails?.size ?: 0} voicemails.")
                        voicemails ?: emptyList()
                    } else {
                        Log.e(tag, "Failed to fetch voicemails. Code: ${response?.code()}, Message: ${response?.message()}")
                        emptyList()
                    }
                } catch (e: Exception) {
                    // Every failure yields an empty list, so errors render the same "No
                    // voicemails" message as a truly empty mailbox.
                    Log.e(tag, "Error loading voicemails", e)
                    emptyList()
                }
            }

            val dao = SwyxAppDatabase.getInstance(carContext).contactDao()
            // Company, Employee and Phonebook contacts are concatenated in that order, which
            // matters for the map built below.
            val allContacts = dao.getContactsByType(ContactType.Company) +
                              dao.getContactsByType(ContactType.Employee) +
                              dao.getContactsByType(ContactType.Phonebook)
            
            // toMap keeps the last pair for a duplicate number, so when several contacts share a
            // number the later one in the concatenation wins, with Phonebook over Employee over
            // Company.
            val numberMap = allContacts.flatMap { contact ->
                contact.numbers.map { number -> number.number to contact }
            }.toMap()

            voicemails = loadedVoicemails.map { voicemail ->
                val avatar = numberMap[voicemail.callingNumber]?.avatar
                voicemail to avatar
            }

            // The flag is cleared before invalidating, so the rebuild picks the empty or list
            // branch.
            isLoading = false
            Log.d(tag, "Invalidating with ${voicemails.size} items.")
            onInvalidate()
        }
    }

    override fun onGetTemplate(): Template {
        if (isLoading) {
            return ListTemplate.Builder()
                .setHeader(
                    Header.Builder()
                        .setTitle(carContext.getString(R.string.notification_channel_voicemails))
                        .setStartHeaderAction(Action.BACK)
                        .build()
                )
                .setLoading(true)
                .build()
        }

        if (voicemails.isEmpty()) {
            return ListTemplate.Builder()
                .setHeader(
                    Header.Builder()
                        .setTitle(carContext.getString(R.string.notification_channel_voicemails))
                        .setStartHeaderAction(Action.BACK)
                        .build()
                )
                .setSingleList(
                    ItemList.Builder()
                        .setNoItemsMessage("No voicemails")
                        .build()
                )
                .build()
        }

        // Sorting happens before grouping because groupBy keeps first-seen key order, which puts
        // the newest section first and the newest rows first within each section.
        val sortedVoicemails = voicemails.sortedByDescending { getTimestamp(it.first) }
        // Voicemails whose timestamps produce the same IMUtils.parseDate text share one section.
        val groupedVoicemails = sortedVoicemails.groupBy { getSectionTitle(getTimestamp(it.first)) }

        val sectionedBuilder = ListTemplate.Builder()
            .setHeader(
                Header.Builder()
                    .setTitle(carContext.getString(R.string.notification_channel_voicemails))
                    .setStartHeaderAction(Action.BACK)
                    .build()
            )

        groupedVoicemails.forEach { (title, items) ->
            val sectionBuilder = ItemList.Builder()
            items.forEach { item ->
                sectionBuilder.addItem(createVoicemailRow(item))
            }
            sectionedBuilder.addSectionedList(SectionedItemList.create(sectionBuilder.build(), title))
        }

        return sectionedBuilder.build()
    }

    private fun getTimestamp(voicemail: VoiceMessage): Long {
        // Extracts the number between "/Date(" and ")/", so "/Date(1700000000000)/" gives
        // 1700000000000, which is later read as epoch milliseconds. A startTime without "/Date("
        // throws IndexOutOfBoundsException, and non-digit content throws NumberFormatException.
        return voicemail.startTime.split("/Date(")[1].split(")/")[0].toLong()
    }

    private fun getSectionTitle(timestamp: Long): String {
        return IMUtils.parseDate(timestamp, carContext)
    }

    private fun getCallTime(timestamp: Long): String {
        val date = Date(timestamp)
        // Formats the time in the 24-hour HH:mm pattern, using the device's default time zone.
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(date)
    }

    private fun getItemId(voicemail: VoiceMessage): String {
        // Joins the calling number and the raw start string, so "123" and "/Date(5)/" become
        // "123_/Date(5)/". This id is the key both for iconCache and for loadingItemIds.
        return voicemail.callingNumber + "_" + voicemail.startTime
    }

    private fun createVoicemailRow(item: Pair<VoiceMessage, String?>): Row {
        val builder = Row.Builder()
        val voicemail = item.first
        val avatar = item.second

        val timestamp = getTimestamp(voicemail)
        val callTime = getCallTime(timestamp)
        // ifBlank also catches whitespace-only names, falling back to the number.
        val name = voicemail.callingName.ifBlank { voicemail.callingNumber }
        val itemId = getItemId(voicemail)

        // Uses a finished avatar if one is cached; otherwise it takes the placeholder path, which
        // may also start the avatar load.
        val currentIcon = iconCache[itemId]
        if (currentIcon != null) {
            builder.setImage(currentIcon, Row.IMAGE_TYPE_LARGE)
        } else {
            builder.setImage(getPlaceholderIcon(itemId, name, avatar), Row.IMAGE_TYPE_LARGE)
        }

        builder.setTitle(name)

        val voicemailIcon = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.icon_filter_voicemail)
        ).build()

        val duration = TimeUtils.getDuration(voicemail.seconds)
        // The string begins with two spaces: the span below swaps the first one for the voicemail
        // icon, and the second keeps a gap before the label, which is followed by the duration and
        // the HH:mm time.
        val fullText = SpannableString("  " + carContext.getString(R.string.voicemail) + " • " + duration + " • " + callTime)
        fullText.setSpan(CarIconSpan.create(voicemailIcon), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        
        builder.addText(fullText)

        builder.setOnClickListener {
            // Tapping the row opens the player screen for this voicemail.
            screenManager.push(SwyxAutoVoicemailPlayerScreen(carContext, voicemail))
        }

        // Add call button with action
        builder.addAction(
            Action.Builder()
                .setIcon(
                    CarIcon.Builder(
                        IconCompat.createWithResource(carContext, R.drawable.call_icon_modal)
                    ).build()
                )
                .setOnClickListener {
                    // The trailing action dials the calling number directly.
                    AutoCallUtils.makeCall(voicemail.callingNumber, carContext)
                }
                .build()
        )

        return builder.build()
    }

    private fun getPlaceholderIcon(itemId: String, name: String?, photoUri: String?): CarIcon {
        // Checks the cache again because this method does not depend on the caller having done so.
        val cached = iconCache[itemId]
        if (cached != null) return cached

        if (!photoUri.isNullOrEmpty()) {
            // The load runs asynchronously, so the avatar appears only after its callback
            // invalidates and the template is rebuilt.
            loadVoicemailAvatar(itemId, photoUri)
        }

        // The drawn default avatar is cached under a fixed key shared by all rows.
        val defaultIcon = iconCache["placeholder_default"]
        if (defaultIcon != null) return defaultIcon

        val fallback = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.bnb_icon_user)
        ).build()

        // Until drawAvatar's callback fills the cache, the plain resource icon is returned. The
        // callback stores the bitmap icon and invalidates on the main thread so rows pick it up.
        AutoUIUtils.drawAvatar(carContext, null, true) { bitmap ->
            val carIcon = CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
            iconCache["placeholder_default"] = carIcon
            lifecycleScope.launch(Dispatchers.Main) {
                onInvalidate()
            }
        }
        return fallback
    }

    private fun loadVoicemailAvatar(itemId: String, avatarPath: String) {
        // Skips items that are already cached or already loading, because every template rebuild
        // calls this again for each uncached row.
        if (iconCache.containsKey(itemId) || loadingItemIds.contains(itemId)) {
            return
        }
        loadingItemIds.add(itemId)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // URLs and content URIs go to Coil as strings, and absolute paths must be existing
                // non-empty files. Any other value is first tried as a relative file and otherwise
                // treated as a file id to download.
                val data: Any? = if (avatarPath.startsWith("http://") ||
                    avatarPath.startsWith("https://") ||
                    avatarPath.startsWith("content://")) {
                    avatarPath
                } else if (avatarPath.startsWith("/")) {
                    val file = File(avatarPath)
                    if (file.exists() && file.length() > 0) file else null
                } else {
                    val file = File(avatarPath)
                    when {
                        file.exists() && file.length() > 0 -> file
                        else -> downloadAvatarByFileId(avatarPath)
                    }
                }

                // Clears the loading mark when nothing can be resolved, so a later rebuild tries
                // again.
                if (data == null) {
                    loadingItemIds.remove(itemId)
                    return@launch
                }

                val request = ImageRequest.Builder(carContext)
                    .data(data)
                    .size(128, 128)
                    .allowHardware(false)
                    .target(object : Target {
                        override fun onStart(placeholder: Drawable?) {}
                        // Errors only release the id and cache nothing, so the next rebuild
                        // retries.
                        override fun onError(error: Drawable?) {
                            loadingItemIds.remove(itemId)
                        }
                        override fun onSuccess(result: Drawable) {
                            try {
                                // Converts the result to a 128 by 128 bitmap, then caches and
                                // invalidates only once drawAvatar delivers the final image.
                                val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)
                                AutoUIUtils.drawAvatar(carContext, bitmap, false) { finalBitmap ->
                                    val icon = CarIcon.Builder(IconCompat.createWithBitmap(finalBitmap)).build()
                                    iconCache[itemId] = icon
                                    loadingItemIds.remove(itemId)
                                    
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        onInvalidate()
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(tag, "Error drawing avatar for $itemId", e)
                                loadingItemIds.remove(itemId)
                            }
                        }
                    })
                    .build()

                // The request is enqueued from the main thread.
                withContext(Dispatchers.Main) {
                    Coil.imageLoader(carContext).enqueue(request)
                }
            } catch (e: Exception) {
                Log.e(tag, "Error resolving avatar for $itemId", e)
                loadingItemIds.remove(itemId)
            }
        }
    }

    private suspend fun downloadAvatarByFileId(fileId: String): File? {
        return withContext(Dispatchers.IO) {
            try {
                // A missing token or connector returns null at once, with none of the retry used
                // in onStart.
                val accessToken = SessionManager(App.appContext).getAccessToken() ?: return@withContext null
                val restConnector = SwyxLoginManager.restConnector ?: return@withContext null
                
                // Creates the "contactimg" folder under internal files; mkdir creates only that
                // one level.
                val destinationFolder = File(carContext.filesDir, "contactimg")
                if (!destinationFolder.exists()) destinationFolder.mkdir()
                // The file is named "c_" plus the file id plus ".jpg", and each download
                // overwrites it.
                val file = File(destinationFolder, "c_$fileId.jpg")
                
                val response = restConnector.getFile(accessToken, fileId)
                val bytes = response.body()?.bytes()
                
                // A null or empty body writes nothing and returns null, so the avatar load is
                // abandoned.
                if (bytes != null && bytes.isNotEmpty()) {
                    FileOutputStream(file).use { fos -> fos.write(bytes) }
                    file
                } else null
            } catch (e: Exception) {
                Log.e(tag, "Error downloading avatar for fileId: $fileId", e)
                null
            }
        }
    }
}
