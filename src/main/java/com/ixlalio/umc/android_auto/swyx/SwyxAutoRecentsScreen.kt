/*
 * Shows the user's recent calls and voicemails in the car as one list section per day. Each time
 * the screen starts, loadRecents fetches the profile for the user's own numbers and country
 * prefix, loads the recents on the IO dispatcher, and matches each number against employees,
 * stored contacts and device contacts. It then sorts the recents newest first and triggers a
 * redraw. onGetTemplate turns that state into a loading, empty or sectioned list. Avatars come
 * from the shared iconCache or are loaded in the background, with a placeholder shown meanwhile.
 */
package com.ixlalio.umc.android_auto.swyx

import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarIconSpan
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SectionedItemList
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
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
import com.galvevik.vera.swyx.entity.model.RecentCall
import com.galvevik.vera.swyx.entity.model.RecentCallState
import com.galvevik.vera.swyx.entity.model.VoiceMessage
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.swyx.repository.EmployeeRepository
import com.ixlalio.umc.swyx.screens.isMissedCall
import com.ixlalio.umc.swyx.screens.resolveCallDirectionText
import com.ixlalio.umc.swyx.screens.resolveCallIcon
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umc.utils.common.time.IMUtils
import com.ixlalio.umc.utils.common.time.TimeUtils
import com.ixlalio.umc.utils.ui.CountryCodeRepository
import com.ixlalio.umca.App
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recents tab of SwyxAutoMainScreen: recent calls and voicemails, newest first, one section per
 * day. Rows are built as in SwyxAutoRecentsSearchScreen, which the search action opens.
 */
class SwyxAutoRecentsScreen(
    carContext: CarContext,
    val onInvalidate: () -> Unit
) : Screen(carContext), DefaultLifecycleObserver {

    /** Contact name and avatar found for a recent's number; both null when nothing matches. */
    data class ResolvedContactInfo(val resolvedName: String?, val avatarPath: String?)

    /**
     * iconCache lives in the companion, so an avatar stored under an item id is reused by any
     * instance that builds the same id.
     */
    companion object {
        private const val TAG = "SwyxAutoRecentsScreen"
        /**
         * iconCache key under which the drawn default avatar is stored once it is ready.
         */
        private const val CACHE_KEY_PLACEHOLDER = "placeholder_default"

        /** Avatars by item id, shared by all instances; LoadRecentAvatarAction fills it. */
        internal val iconCache = mutableMapOf<String, CarIcon>()
    }

    /**
     * Each loaded item, a RecentCall or a VoiceMessage, paired with its resolved contact. Each
     * load replaces the whole list, already sorted newest first.
     */
    private var recents: List<Pair<Any, ResolvedContactInfo>> = emptyList()
    /**
     * Starts true, so the first template shows a spinner before any data exists.
     */
    private var isLoading = true
    /**
     * While this set is empty, the "to OtherName" and connected-name suffixes of incoming calls
     * are left out.
     */
    private var myNumbers = emptySet<String>()
    /**
     * Example: "+49" gives "49", " 0049 " gives "49", and a blank or missing code gives null. The
     * value is passed to the country lookup for unnamed callers.
     */
    private var dialingPrefix: String? = null

    /** Item ids whose avatar load is in flight; LoadRecentAvatarAction removes each when done. */
    val loadingItemIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * The screen observes its own lifecycle, so onStart runs loadRecents each time the screen
     * starts.
     */
    init {
        lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        loadRecents()
    }

    /** Reloads calls and voicemails; the spinner shows only while nothing has been loaded yet. */
    fun loadRecents() {
        // On a reload with data already present, isLoading stays false, so the old list stays on
        // screen until the new one replaces it.
        isLoading = recents.isEmpty()
        lifecycleScope.launch {
            // Only the first emission is taken. If the fetch fails, this is the last profile
            // cached, or null before any fetch succeeded.
            val user = SwyxUserProfileManager.getUserProfile(App.appContext).firstOrNull()
            // Read after the profile flow has emitted, so the set reflects the profile just
            // stored.
            myNumbers = SwyxUserProfileManager.getAllUserNumbers()
            dialingPrefix = user?.location?.countryCode?.trim()?.removePrefix("+")?.removePrefix("00")?.takeIf { it.isNotBlank() }

            // The loader runs on the IO dispatcher. The rest of the coroutine continues on the
            // lifecycle scope's dispatcher.
            val loaded = withContext(Dispatchers.IO) { LoadedRecentsAction()() }

            val dao = SwyxAppDatabase.getInstance(carContext).contactDao()
            // Company, employee and phonebook contacts are joined in that order, which is the
            // order resolveContact searches them.
            val allContacts = dao.getContactsByType(ContactType.Company) +
                    dao.getContactsByType(ContactType.Employee) +
                    dao.getContactsByType(ContactType.Phonebook)
            // Without contacts permission the device contacts list is empty, so that lookup step
            // finds nothing.
            val localContacts = if (Permission.checkContactsPermission(App.appContext)) {
                LocalContactsProvider.INSTANCE?.get()?.contactList?.filterNotNull() ?: emptyList()
            } else {
                emptyList()
            }

            // Contacts are resolved once per load, not per template, so building a row does no
            // lookups.
            recents = loaded.map { it to resolveContact(it, allContacts, localContacts) }
                .sortedByDescending { getTimestamp(it.first) }
            // Cleared before the redraw, so the next template shows the list instead of the
            // spinner.
            isLoading = false
            PlaceholderInvalidateAction(this@SwyxAutoRecentsScreen)()
        }
    }

    override fun onGetTemplate(): Template {
        val header = Header.Builder()
            .setTitle(carContext.getString(R.string.recents))
            .setStartHeaderAction(Action.APP_ICON)
            .build()
        if (isLoading) {
            // While loading, only the header and spinner are sent, and there is no search action.
            return ListTemplate.Builder().setHeader(header).setLoading(true).build()
        }

        val searchAction = Action.Builder()
            .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.icon_search)).build())
            .setBackgroundColor(CarColor.PRIMARY)
            .setOnClickListener { screenManager.push(SwyxAutoRecentsSearchScreen(carContext)) }
            .build()

        // Loaded but with nothing to show: the list carries the no-items message, and search stays
        // available.
        if (recents.isEmpty()) {
            return ListTemplate.Builder()
                .setHeader(header)
                .setSingleList(ItemList.Builder().setNoItemsMessage("No recent activity").build())
                .addAction(searchAction)
                .build()
        }

        val builder = ListTemplate.Builder()
            .setHeader(header)
            .addAction(searchAction)
        // The list is sorted newest first and groupBy keeps that order for sections and rows.
        recents.groupBy { IMUtils.parseDate(getTimestamp(it.first), carContext) }.forEach { (title, items) ->
            val section = ItemList.Builder()
            items.forEach { section.addItem(createRecentRow(it)) }
            // The parsed date text is both the group key and the section title, so items whose
            // dates give the same text share one section.
            builder.addSectionedList(SectionedItemList.create(section.build(), title))
        }
        return builder.build()
    }

    /**
     * Incoming calls use the calling number. Every other direction uses the called number.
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
        // Example: "/Date(1700000000000)/" splits to "1700000000000" and parses to that
        // millisecond value. A null RecentCall start time gives 0.
        return when (item) {
            is RecentCall -> item.mStartTime?.split("/Date(")?.get(1)?.split(")/")?.get(0)?.toLong() ?: 0L
            is VoiceMessage -> item.startTime.split("/Date(")[1].split(")/")[0].toLong()
            else -> 0L
        }
    }

    /** Same ids as the search screen, built from numbers and start time. */
    private fun getItemId(item: Any): String {
        // These ids key both iconCache and loadingItemIds, so items with equal ids share one
        // avatar and one load. Other item types fall back to their hash code.
        return when (item) {
            is RecentCall -> "${item.mCallingNumber}_${item.mCalledNumber}_${item.mStartTime}"
            is VoiceMessage -> "${item.callingNumber}_${item.startTime}"
            else -> item.hashCode().toString()
        }
    }

    /**
     * Uses the name on the item first, then the resolved contact name, then the number, and
     * finally the anonymous string when all are blank.
     */
    private fun getItemDisplayName(item: Any, contactInfo: ResolvedContactInfo): String {
        val specificName = when (item) {
            is RecentCall -> if (item.mDirection == SwyxCallDirection.INCOMING.value) item.mCallingName else item.mCalledName
            is VoiceMessage -> item.callingName
            else -> null
        }
        if (!specificName.isNullOrBlank()) return specificName
        if (!contactInfo.resolvedName.isNullOrBlank()) return contactInfo.resolvedName
        return extractPhoneNumber(item).takeIf { !it.isNullOrBlank() } ?: carContext.getString(R.string.anonymous)
    }

    private fun createRecentRow(itemPair: Pair<Any, ResolvedContactInfo>): Row {
        val (item, contactInfo) = itemPair
        val rowBuilder = Row.Builder()
        // A new formatter is made per row, using the default locale and time zone. Example: 14:05.
        val timeText = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(getTimestamp(item)))
        val name = getItemDisplayName(item, contactInfo)
        val number = extractPhoneNumber(item)

        // Set before the type branches, so both calls and voicemails get an avatar.
        rowBuilder.setImage(getAvatarIcon(getItemId(item), contactInfo.avatarPath), Row.IMAGE_TYPE_LARGE)

        if (item is RecentCall) {
            val incoming = item.mDirection == SwyxCallDirection.INCOMING.value
            // An incoming call to a number that is not the user's own shows "Name to OtherName".
            val toName = if (incoming && myNumbers.isNotEmpty() && !SwyxUserProfileManager.isMyself(item.mCalledNumber ?: "")) item.mCalledName else null
            // Example: caller "Anna" to colleague "Ben" gives "Anna to Ben", using the localised
            // word for "to".
            rowBuilder.setTitle(if (toName != null) "$name ${carContext.getString(R.string.to)} $toName" else name)

            val direction = item.mDirection ?: SwyxCallDirection.UNKNOWN.value
            val state = item.mState ?: RecentCallState.UNDEFINED.value
            // Checked in order: a missed call is red, then an outgoing call is green, and anything
            // else is blue.
            val color = when {
                isMissedCall(direction, state) -> CarColor.RED
                direction == SwyxCallDirection.OUTGOING.value -> CarColor.GREEN
                else -> CarColor.BLUE
            }
            // This is always the calling number. Only incoming calls use it below, where it is the
            // caller's number.
            val selectorNumber = item.mCallingNumber ?: ""
            val hasName = !contactInfo.resolvedName.isNullOrBlank() || !item.mCallingName.isNullOrBlank()
            // Example: "201" counts as short or internal, while "+4930123" and "030123456" do not.
            val isShortOrInternal = selectorNumber.length <= 5 && !selectorNumber.startsWith("+")
            // The country is the only hint for an unnamed external caller.
            val countryName = if (!hasName && !isShortOrInternal && incoming && selectorNumber.isNotEmpty()) {
                CountryCodeRepository.findCountryByPhoneNumber(selectorNumber, CountryCodeRepository.getCountryCodes(carContext), carContext, dialingPrefix)
            } else null
            // Same rule as toName but for the connected party: the name shows only when the
            // connected number is not the user's own.
            val connectedToName = if (incoming && myNumbers.isNotEmpty() && !SwyxUserProfileManager.isMyself(item.mConnectedNumber ?: "")) item.mConnectedName else null
            val directionText = resolveCallDirectionText(direction, state, carContext, countryName, connectedToName)

            val icon = CarIcon.Builder(IconCompat.createWithResource(carContext, resolveCallIcon(direction, state))).setTint(color).build()
            // The first of the two leading spaces is drawn as the icon.
            val spanned = SpannableString("  $directionText • $timeText")
            // The span covers index 0 to 1, so the first space is drawn as the tinted direction
            // icon.
            spanned.setSpan(CarIconSpan.create(icon), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            rowBuilder.addText(spanned)
        } else if (item is VoiceMessage) {
            rowBuilder.setTitle(name)
            val icon = CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.icon_filter_voicemail)).build()
            val spanned = SpannableString("  ${carContext.getString(R.string.voicemail)} • ${TimeUtils.getDuration(item.seconds)} • $timeText")
            spanned.setSpan(CarIconSpan.create(icon), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            rowBuilder.addText(spanned)
            // This click listener is kept, because the tap-to-call below is set only for call
            // rows.
            rowBuilder.setOnClickListener { screenManager.push(SwyxAutoVoicemailPlayerScreen(carContext, item)) }
        }

        // A call row calls back when tapped; a voicemail row opens its player and calls back
        // through its action.
        if (!number.isNullOrEmpty()) {
            // Call rows dial back on tap. Both kinds get a call action when a number exists.
            if (item is RecentCall) rowBuilder.setOnClickListener { AutoCallUtils.makeCall(number, carContext) }
            rowBuilder.addAction(
                Action.Builder()
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.call_icon_modal)).build())
                    .setOnClickListener { AutoCallUtils.makeCall(number, carContext) }
                    .build()
            )
        }
        return rowBuilder.build()
    }

    /**
     * Returns the cached avatar, else starts its load and returns the shared placeholder; a
     * finished load invalidates the screen so the next template shows it.
     */
    private fun getAvatarIcon(itemId: String, avatarPath: String?): CarIcon {
        iconCache[itemId]?.let { return it }
        // Set.add returns false for an id already loading, so an avatar load is not started twice
        // for the same id.
        if (!avatarPath.isNullOrEmpty() && loadingItemIds.add(itemId)) {
            lifecycleScope.launch(Dispatchers.IO) { LoadRecentAvatarAction(this@SwyxAutoRecentsScreen, avatarPath, itemId)() }
        }
        // Once the drawn placeholder is cached, every item without its own avatar shares that one
        // icon.
        iconCache[CACHE_KEY_PLACEHOLDER]?.let { return it }
        // Until the drawn placeholder is stored, each call starts a draw and returns the resource
        // icon below. The callback stores the bitmap and calls onInvalidate on the main
        // dispatcher, so the next template shows the drawn placeholder.
        AutoUIUtils.drawAvatar(carContext, null, true) { bitmap ->
            iconCache[CACHE_KEY_PLACEHOLDER] = CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
            lifecycleScope.launch(Dispatchers.Main) { onInvalidate() }
        }
        return CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.bnb_icon_user)).build()
    }

    /** Saves the server file as filesDir/contactimg/c_<fileId>.jpg; null on any failure. */
    internal suspend fun downloadAvatarByFileId(fileId: String): File? = withContext(Dispatchers.IO) {
        try {
            // Without a token or a connector there is nothing to request, so the result is null.
            val token = SessionManager(App.appContext).getAccessToken() ?: return@withContext null
            val restConnector = SwyxLoginManager.restConnector ?: return@withContext null
            val folder = File(carContext.filesDir, "contactimg")
            if (!folder.exists()) folder.mkdir()
            val file = File(folder, "c_$fileId.jpg")
            val bytes = restConnector.getFile(token, fileId).body()?.bytes()
            // An empty or missing body opens no stream, so no zero-length file is written and the
            // result is null.
            if (bytes != null && bytes.isNotEmpty()) {
                FileOutputStream(file).use { it.write(bytes) }
                file
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading avatar for fileId: $fileId", e)
            null
        }
    }

    /**
     * Looks the number up in the loaded employees, then the stored company, employee and
     * phonebook contacts, then the device contacts; the first match wins.
     */
    private fun resolveContact(recent: Any, allContacts: List<SwyxContactEntity>, localContacts: List<LocalContact>): ResolvedContactInfo {
        val itemNumber = extractPhoneNumber(recent)
        // With no number to match, the row falls back to the item's own name or the anonymous
        // string.
        if (itemNumber.isNullOrEmpty()) return ResolvedContactInfo(null, null)

        // An employee matches if any entry in its numbers list, or its single number field,
        // matches the recent's number.
        val employee = EmployeeRepository.employees.filterNotNull().find { emp ->
            emp.numbers?.any { it?.number?.let { num -> PhoneNumberHelper.areNumbersMatching(num, itemNumber) } == true } == true ||
                    emp.number?.let { PhoneNumberHelper.areNumbersMatching(it, itemNumber) } == true
        }
        if (employee != null) {
            val imageFile = ImageToolsHelper.getContactImage(App.appContext, employee)
            // A downloaded image file is preferred; otherwise the server file id is loaded later.
            val avatar = if (imageFile.exists() && imageFile.length() > 0) imageFile.absolutePath else employee.bitmap?.fileId
            return ResolvedContactInfo(employee.displayName, avatar)
        }
        val stored = allContacts.find { contact ->
            contact.numbers.any { it.number?.let { num -> PhoneNumberHelper.areNumbersMatching(num, itemNumber) } == true }
        }
        // A blank stored avatar becomes null, so getAvatarIcon starts no load for it.
        if (stored != null) return ResolvedContactInfo(stored.name, stored.avatar.takeIf { it.isNotBlank() })
        val local = localContacts.find { lc -> lc.phones.any { PhoneNumberHelper.areNumbersMatching(it.phone, itemNumber) } }
        // The device contact's avatar string is passed through resolveAvatarUrl before use as the
        // avatar path.
        if (local != null) return ResolvedContactInfo(local.name, local.getAvatarString()?.let { resolveAvatarUrl(it) })
        // No source matched, so the display name falls back to the number and the row gets the
        // placeholder avatar.
        return ResolvedContactInfo(null, null)
    }
}
