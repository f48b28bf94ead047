package com.ixlalio.umc.android_auto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import coil.Coil
import coil.request.ImageRequest
import coil.target.Target

import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.avatar.AvatarProvider
import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.profile.ProfileUpdateListener
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterUser
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.helper.PhoneNumberMapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * AutoContactDetailsScreen
 *
 * [Screen] that shows details for a single persisted contact (Roster or Phonebook)
 * in a [ListTemplate]. The first row shows the contact's name with presence, job title
 * and company; it is followed by:
 *   - The extension with a call action (if available)
 *   - Multiple phone numbers with type labels and action buttons (if available)
 *   - Emails (if available)
 */
class AutoContactDetailsScreen(
    carContext: CarContext,
    private val contact: PersistableModel
) : Screen(carContext), DefaultLifecycleObserver, ProfileUpdateListener {

    /**
     * Cached avatar URL for [contact]. This is computed up-front and reused to avoid
     * repeated parsing/resolution work.
     */
    private val avatarUrl: String = getAvatarUrl(contact)

    /**
     * Cached icons, keyed by contact uuid or placeholder key.
     * Using a map avoids recreating a new CarIcon every [onGetTemplate].
     */
    internal val iconCache: MutableMap<String, CarIcon> = mutableMapOf()

    /** Prevents multiple simultaneous downloads of the same avatar URL. */
    internal val loadingUrls: MutableSet<String> = mutableSetOf()

    /** Canonical profile data for this contact (fetched from GRID). */
    private var profileJobTitle: String? = null
    private var profileCompany: String? = null
    private var profilePhoneNumbers: List<PhoneNumber> = mutableListOf()
    private var profileEmails: List<String> = mutableListOf()

    /** GRID instance, obtained lazily from [GridProvider]. */
    private val grid : Grid by lazy {
        // The application context keeps the Grid instance independent of this CarContext. It is
        // first accessed in onStart.
        GridProvider.INSTANCE.obtain(carContext.applicationContext)
    }

    companion object {
        private const val TAG = "AutoContactDetails"
    }

    init {
        // Observe lifecycle so we load data shortly after the screen enters.
        lifecycle.addObserver(this)
    }

    /**
     * These keep DefaultLifecycleObserver's default, empty behaviour.
     */
    override fun onCreate(owner: LifecycleOwner) = super<DefaultLifecycleObserver>.onCreate(owner)
    override fun onDestroy(owner: LifecycleOwner) = super<DefaultLifecycleObserver>.onDestroy(owner)
    override fun onPause(owner: LifecycleOwner) = super<DefaultLifecycleObserver>.onPause(owner)
    override fun onResume(owner: LifecycleOwner) = super<DefaultLifecycleObserver>.onResume(owner)

    /**
     * The listener is subscribed before getProfile so the reply reaches onProfileReceived. A
     * profile is requested on every start.
     */
    override fun onStart(owner: LifecycleOwner) {
        grid.profileManager.subscribe(this)

        // A contact with no user id gets no profile request, so only its own fields are shown.
        val userId = when (contact) {
            is RosterUser -> contact.id
            is PhonebookContact -> contact.getFieldValue(PhonebookContact.USER_ID)
            else -> null
        }

        Log.d(TAG, "onStart: contact=${contact.name} userId=$userId")
        if (!userId.isNullOrEmpty()) {
            grid.profileManager.getProfile(userId)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // Paired with the subscribe call in onStart.
        grid.profileManager.unsubscribe(this)
    }

    override fun onProfileConnected() {

    }

    override fun onProfileDisconnected() {

    }

    override fun onProfileSet() {

    }

    override fun onProfileSetError(error: GridError) {

    }

    /**
     * A null profile changes nothing and triggers no redraw. Otherwise the job title and company
     * are overwritten even when null, so onGetTemplate falls back to the contact's fields. An
     * empty string is not null, though: it wins over the contact field and is then dropped from
     * the subtitle.
     */
    override fun onProfileReceived(profile: Profile?) {
        Log.d(TAG, "onProfileReceived: ${profile}")

        profile?.let {
            // Update from full profile
            profileJobTitle = it.jobTitle
            profileCompany = it.company
            
            // Extract and update profile phone numbers - use phoneObject which has proper data structure
            val phones = it.phoneObject
            // phoneObject takes precedence. The phone string is read only when phoneObject is null
            // or empty, and only if it starts with "[". Otherwise the numbers from an earlier
            // profile stay in place. Missing values and labels become "", so several null-valued
            // numbers collapse into one entry after distinctBy in onGetTemplate.
            if (!phones.isNullOrEmpty()) {
                profilePhoneNumbers = phones.map { phoneData ->
                    PhoneNumber(
                        number = phoneData.value ?: "",
                        label = phoneData.label ?: ""
                    )
                }.toMutableList()
            } else {
                // Fallback to phone string field
                it.phone?.let { phoneString ->
                    if (phoneString.isNotEmpty() && phoneString.startsWith("[")) {
                        profilePhoneNumbers = PhoneNumberMapper.getRosterContactPhoneNumbersList(phoneString)
                    }
                }
            }
            
            // Extract and update profile emails - use emailObject which has proper data structure
            val emails = it.emailObject
            if (!emails.isNullOrEmpty()) {
                // Entries whose value is null are dropped.
                profileEmails = emails.mapNotNull { emailData -> emailData.value }.toMutableList()
            } else {
                // Fallback to email string field
                it.email?.let { emailString ->
                    if (emailString.isNotEmpty()) {
                        // Check if it's a JSON array format
                        if (emailString.startsWith("[")) {
                            try {
                                // Parse as JSON array
                                val gson = Gson()
                                val emailType = object : TypeToken<List<Map<String, String>>>() {}.type
                                // Objects are expected here, with "value" taking priority over
                                // "email". A plain string array such as ["a@b"] makes Gson throw,
                                // and the whole raw string then becomes one email.
                                val parsedEmails = gson.fromJson<List<Map<String, String>>>(emailString, emailType)
                                
                                profileEmails = parsedEmails.mapNotNull { emailMap -> 
                                    emailMap["value"] ?: emailMap["email"]
                                }.toMutableList()
                            } catch (e: Exception) {
                                // If JSON parsing fails, treat as single email
                                profileEmails = mutableListOf(emailString)
                            }
                        } else {
                            // Single email string
                            profileEmails = mutableListOf(emailString)
                        }
                    }
                }
            }
            
            Log.d(TAG, "Profile data: phones=$profilePhoneNumbers emails=$profileEmails")
            // Posting guarantees that invalidate() runs on the main thread, whichever thread
            // delivers the profile callback.
            Handler(Looper.getMainLooper()).post {
                invalidate()
            }
        }
    }

    /**
     * On error the previous profile values, or the contact's own fields, stay on screen.
     */
    override fun onProfileReceiveError(error: GridError) {
        Log.e(TAG, "onProfileReceiveError: $error")
    }
    
    override fun onGetTemplate(): Template {
        val list = ItemList.Builder()

        // Get job title - prefer from profile, fallback to contact field
        val jobTitle = profileJobTitle ?: getJobTitle(contact)

        // Get company - prefer from profile, fallback to contact field
        val company = profileCompany ?: getCompany(contact)

        // Check for presence text
        val presenceText = getPresenceText(contact)

        // Build subtitle with presence, job title and company
        val subtitle = listOf(presenceText, jobTitle, company)
            .filterNotNull()
            .filter { it.isNotEmpty() }
            .joinToString(" • ")

        // The avatar is cached under the contact uuid. Placeholders use keys prefixed
        // "placeholder_", so the two share one map.
        val userId = contact.uuid

        // 1) Try to reuse a cached icon
        var icon = iconCache[userId]

        // 2) If we don't have an icon yet, start downloading it (once)
        if (icon == null && avatarUrl.isNotEmpty()) {
            loadUserAvatar(userId, avatarUrl)
        }

        // 3) If still null, use a simple placeholder icon
        if (icon == null) {
            icon = getPlaceholderIcon(contact)
        }

        val row = Row.Builder()
            .setTitle(contact.name ?: "")
            .addText(subtitle)
            .setImage(icon, Row.IMAGE_TYPE_ICON)
            .build()

        list.addItem(row)

        // Phone numbers with labels and action buttons, from contact and profile data without duplicate numbers
        val extension = getExtension(contact)
        // Contact numbers come first and distinctBy keeps the first occurrence, so for a shared
        // number the contact's label wins over the profile's. Matching is exact string equality:
        // "+331 23" and "+33123" are both kept.
        val phoneNumbers = (getPhoneNumbers(contact) + profilePhoneNumbers)
            .distinctBy { it.number }
            .toMutableList()


        // Add separate item for Extension if available
        if (extension.isNotEmpty()) {
            // The extension gets its own labelled row with a call action.
            val extensionRow = Row.Builder()
                .setTitle(carContext.getString(R.string.phone_number_extension))
                .addText(extension)
                .addAction(
                    Action.Builder()
                        .setIcon(CarIcon.Builder(
                            IconCompat.createWithResource(carContext, R.drawable.call_icon_modal)
                        ).build())
                        .setOnClickListener {
                            AutoCallUtils.makeCall(extension, carContext)
                        }
                        .build()
                )
                .build()
            list.addItem(extensionRow)


            // After distinctBy, at most one entry can equal the extension. Removing it stops the
            // extension from also being listed as an ordinary number.
            var extnumber = phoneNumbers.find { it.number == extension }
            if(extnumber!=null) {
                phoneNumbers.remove(extnumber)
            }
        }


        phoneNumbers.forEach { phone ->
            val phoneRow = Row.Builder()
                .setTitle(getNumberTypeLabel(phone.label))
                .addText(phone.number)
                .addAction(
                    Action.Builder()
                        .setIcon(CarIcon.Builder(
                            IconCompat.createWithResource(carContext, R.drawable.call_icon_modal)
                        ).build())
                        .setOnClickListener {
                            AutoCallUtils.makeCall(phone.number, carContext)
                        }
                        .build()
                )
                .build()
            list.addItem(phoneRow)
        }

        // Email section includes profile emails
        fun getAllEmails(): List<String> {
            val contactEmails = getEmails(contact)
            val allEmails = contactEmails + profileEmails
            return allEmails.distinct() // Remove duplicates
        }

        val emailList = getAllEmails()
        // Email rows have no action attached.
        emailList.forEach { email ->
            val emailRow = Row.Builder()
                .setTitle(carContext.getString(R.string.email,))
                .addText(email)
                .build()
            list.addItem(emailRow)
        }

        return ListTemplate.Builder()
            .setSingleList(list.build())
            .setHeader(
                Header.Builder()
                    .setTitle("Contact Details")
                    .setStartHeaderAction(Action.BACK)
                    .build()
            )
            .build()
    }
    
    /**
     * Get job title from contact based on its type
     */
    private fun getJobTitle(contact: PersistableModel): String {
        // For phonebook contacts the job title prefers data over the field. Company below comes
        // only from data.
        return when (contact) {
            is RosterUser -> contact.getFieldValue(RosterUser.JOB_TITLE) ?: ""
            is PhonebookContact -> contact.getData(PhonebookContact.JOB_TITLE) ?: contact.getFieldValue(PhonebookContact.JOB_TITLE) ?: ""
            else -> ""
        }
    }

    /**
     * Get company from contact based on its type
     */
    private fun getCompany(contact: PersistableModel): String {
        return when (contact) {
            is RosterUser -> contact.getFieldValue(RosterUser.COMPANY) ?: ""
            is PhonebookContact -> contact.getData(PhonebookContact.DATA_COMPANY_NAME) ?: ""
            else -> ""
        }
    }
    
    /**
     * Get phone numbers from contact based on its type
     */
    private fun getPhoneNumbers(contact: PersistableModel): List<PhoneNumber> {
        return when (contact) {
            is RosterUser -> {
                // "phone" is preferred over "numbers". A value that does not start with "[" yields
                // no numbers.
                val phoneData = contact.getFieldValue("phone") ?: contact.getFieldValue("numbers")
                if (!phoneData.isNullOrEmpty() && phoneData.startsWith("[")) {
                    PhoneNumberMapper.getRosterContactPhoneNumbersList(phoneData)
                } else {
                    emptyList()
                }
            }
            is PhonebookContact -> {
                // Phone numbers prefer data over the field, while emails in getEmails prefer the
                // field over data.
                val phoneData = contact.getData(PhonebookContact.DATA_NUMBERS) ?: contact.getFieldValue(PhonebookContact.DATA_NUMBERS)
                if (!phoneData.isNullOrEmpty() && phoneData.startsWith("[")) {
                    val phones = PhoneNumberMapper.getPhonebookContactPhoneNumbersList(phoneData, carContext)
                    phones.toList()
                } else {
                    emptyList()
                }
            }
            else -> emptyList()
        }
    }
    
    /**
     * Get email addresses from contact based on its type
     * Collects them from the field (or data) and from the appendices
     */
    private fun getEmails(contact: PersistableModel): List<String> {
        return when (contact) {
            is RosterUser -> {
                listOfNotNull(contact.getFieldValue(RosterUser.EMAIL))
            }
            is PhonebookContact -> {
                val emails = mutableListOf<String>()
                
                // Check field first (may contain JSON array)
                var emailField = contact.getFieldValue(PhonebookContact.EMAIL)
                if (emailField == null) {
                    emailField = contact.getData(PhonebookContact.EMAIL)
                }

                if (!emailField.isNullOrEmpty()) {
                    // Check if it's a JSON array format
                    if (emailField.startsWith("[")) {
                        try {
                            // Parse as JSON array
                            val gson = Gson()
                            val emailType = object : TypeToken<List<String>>() {}.type
                            // This path expects an array of plain strings, unlike the profile
                            // email path, which expects objects. An array of objects fails here
                            // and is added as one raw email.
                            val parsedEmails = gson.fromJson<List<String>>(emailField, emailType)
                            emails.addAll(parsedEmails)
                        } catch (e: Exception) {

                            // If JSON parsing fails, treat as single email
                            emails.add(emailField)
                        }
                    } else {
                        // Single email string
                        emails.add(emailField)
                    }
                }

                // Then add emails from appendices
                emails.addAll(contact.appendices.emails)
                // Field emails come before appendix emails, and distinct keeps the first of any
                // duplicates.
                emails.distinct()
            }
            else -> emptyList()
        }
    }


    
    /**
     * Get translated label for phone number type
     */
    private fun getNumberTypeLabel(label: String?): String {
        // Labels are matched case-insensitively. An unmatched label is shown unchanged, and a null
        // label becomes "".
        return when (label?.lowercase()) {
            "mobile_work", "work mobile", "mobile office" -> carContext.getString(R.string.coligo_phone_number_mobile_office)
            "mobile home", "mobile_private" -> carContext.getString(R.string.coligo_phone_number_mobile_home)
            "fix_work", "office" -> carContext.getString(R.string.coligo_phone_number_office)
            "home", "fix_private" -> carContext.getString(R.string.phone_number_home)
            "work" -> carContext.getString(R.string.coligo_work_email)
            "private" -> carContext.getString(R.string.coligo_personal_email)
            else -> label ?: ""
        }
    }
    
    /**
     * Get extension from contact based on its type
     */
    private fun getExtension(contact: PersistableModel): String {
        // RosterNonUserExtension is handled only here and in the placeholder choice. Every other
        // getter returns an empty value for it.
        return when (contact) {
            is RosterUser -> contact.getExtension() ?: ""
            is RosterNonUserExtension -> contact.getExtension() ?: ""
            is PhonebookContact -> contact.getExtension() ?: ""
            else -> ""
        }
    }
    
    /**
     * Extract avatar URL from contact fields or data
     */
    private fun getAvatarUrl(contact: PersistableModel): String {
        val avatarField = when (contact) {
                    is RosterUser -> contact.getFieldValue(RosterUser.AVATAR)
                    is PhonebookContact -> {
                        // For phonebook contacts the avatar field is preferred over data.
                        contact.getFieldValue(PhonebookContact.AVATAR)
                            ?: contact.getData(PhonebookContact.AVATAR)
                    }
                    else -> null
                } ?: return ""

                if (avatarField.isEmpty()) return ""

                // 1) Try to resolve the field directly to a URL
                val directUrl = resolveAvatarUrl(avatarField)
                if (directUrl.isNotEmpty()) return directUrl

                // 2) Fallback: use AvatarProvider
                val avatarManager = AvatarProvider.INSTANCE.getAvatar()
                    ?: return "" // nothing else we can do

                val avatarObject = avatarManager.getAvatarDownloadLink(avatarField)
                    ?: return ""

                return avatarObject
    }


    /**
     * Asynchronously downloads the avatar image using Coil, draws it into a circular
     * bitmap, caches it in [iconCache], and triggers a UI update.
     */
    private fun loadUserAvatar(userId: String, avatarUrl: String) {
        // Avoid starting duplicate downloads for the same URL
        if (loadingUrls.contains(avatarUrl)) return
        // The URL is marked before the request is enqueued, so template rebuilds during the
        // download do not start a second request.
        loadingUrls.add(avatarUrl)

        // The 128×128 size matches the toBitmap call below and the fallback circle in
        // getPlaceholderIcon.
        val request = ImageRequest.Builder(carContext)
            .data(avatarUrl)
            .size(128, 128)
            .allowHardware(false) // we need a software bitmap
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {
                    // No-op for now
                }

                override fun onError(error: Drawable?) {
                    // Clearing the URL lets a later rebuild retry this avatar.
                    loadingUrls.remove(avatarUrl)
                }

                override fun onSuccess(result: Drawable) {
                    // Any exception clears the loading flag, so the next onGetTemplate starts the
                    // download again.
                    try {
                        // Convert drawable to bitmap
                        val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)

                        // Draw the avatar with the shared avatar drawing utility
                        AutoUIUtils.drawAvatar(carContext, bitmap, false) { avatarBitmap: Bitmap ->
                            // Convert to CarIcon and cache by userId
                            val carIcon = CarIcon.Builder(
                                IconCompat.createWithBitmap(avatarBitmap)
                            ).build()

                            // The icon is cached by userId, not by URL, because onGetTemplate
                            // looks it up by contact uuid.
                            iconCache[userId] = carIcon

                            // This URL is no longer in "loading" state
                            loadingUrls.remove(avatarUrl)

                            // Trigger UI refresh so onGetTemplate() will pick up the new icon
                            invalidate()
                        }
                    } catch (e: Exception) {
                        // If anything goes wrong, ensure we clear the loading flag so we can retry later
                        loadingUrls.remove(avatarUrl)
                    }
                }

            })
            .build()

        // Enqueue the request using Coil's ImageLoader
        Coil.imageLoader(carContext).enqueue(request)
    }

    /**
     * Returns a placeholder icon for the contact type.
     *
     * The drawn placeholder is cached in [iconCache] per type; until it is available,
     * a plain colored circle is returned.
     */
    private fun getPlaceholderIcon(contact: PersistableModel): CarIcon {
        // isQueue is tested before isGroup, so a contact that is both gets the queue pictogram.
        // Every type other than RosterNonUserExtension uses "placeholder_normal".
        val key = "placeholder_" + when (contact) {
            is RosterNonUserExtension -> if (contact.isQueue) "queue" else if (contact.isGroup) "group" else "normal"
            else -> "normal"
        }

        iconCache[key]?.let { return it }

        // If drawAvatar calls back before returning, the drawn icon is returned right away. If
        // not, the plain circle below is shown now and invalidate() swaps the drawn icon in later.
        AutoUIUtils.drawAvatar(carContext, null, true,
            if (key=="placeholder_queue") PictogramKey.OtherAvatarQueue
            else if (key=="placeholder_group") PictogramKey.OtherAvatarGroup
            else PictogramKey.OtherAvatarDummy) { avatarBitmap: Bitmap ->
            // Convert to CarIcon and cache by placeholder key
            val carIcon = CarIcon.Builder(
                IconCompat.createWithBitmap(avatarBitmap)
            ).build()

            iconCache[key] = carIcon

            // Trigger UI refresh so onGetTemplate() will pick up the new icon
            invalidate()
        }

        return iconCache[key] ?: CarIcon.Builder(
            IconCompat.createWithBitmap(
                Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).apply {
                    val canvas = Canvas(this)
                    val paint =
                        Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = Color.parseColor("#BD95E9")
                        }
                    // A circle centred at (64, 64) with radius 64 touches all four edges of the
                    // 128×128 bitmap.
                    canvas.drawCircle(64f, 64f, 64f, paint)
                })
        ).build()
    }

    /**
     * Get presence text for contacts based on their status
     * Returns busy/away/offline/available status for RosterUser contacts
     */
    private fun getPresenceText(contact: PersistableModel): String? {
        return when (contact) {
            is RosterUser -> {
                // Check call activity first (highest priority)
                if (contact.callActivity != null && (contact.callActivity == "meeting" || contact.callActivity == "three_way" || contact.callActivity == "established")) {
                            carContext.getString(R.string.coligo_presence_busy)
                } else {
                    // Check presence status
                    when (contact.presence) {
                        "busy" -> carContext.getString(R.string.coligo_presence_busy)
                        "away" -> carContext.getString(R.string.coligo_presence_away)
                        "offline" -> carContext.getString(R.string.status_message_offline)
                        "online", "on-device" -> carContext.getString(R.string.presence_state_available)
                        else -> null
                    }
                }
            }
            else -> null
        }
    }

}
