/*
 * Shows one contact's details on an Android Auto screen as a single list: a top row with the name
 * and an avatar, then rows for phone numbers with a call button, cut off at the host's list row
 * limit. The contact may be an EmployeeContact, CompanyContact or PhonebookContact, and each type
 * has its own branch for reading the name and numbers. When the screen starts, an avatar source is
 * resolved on the IO dispatcher and loaded with Coil. The result is turned into a circular icon
 * stored in contactIcon, and invalidate() makes onGetTemplate rebuild the list with it. Until
 * then, a placeholder is shown, and its circular version is cached in a map shared by every
 * instance.
 */
package com.ixlalio.umc.android_auto.swyx

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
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
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.swyx.entity.model.CompanyContact
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.helper.PhoneNumberMapper
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umca.App
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The contact is typed as Any and is dispatched by runtime type. Any type other than the three
 * handled here produces a list with no rows under the header.
 */
class SwyxAutoContactDetailsScreen(
    carContext: CarContext,
    private val contact: Any,
) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * Stays null until an avatar has loaded and been made circular, so the top row falls back to
     * the placeholder icon.
     */
    private var contactIcon: CarIcon? = null
    /**
     * Stops a second load from starting while one is running. Every failure path and the success
     * path set it back to false, so a later onStart can try again.
     */
    private var isLoadingAvatar = false

    init {
        // Observes its own lifecycle so that the onStart override below runs when the screen
        // starts.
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

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    /**
     * Runs each time the screen starts. loadContactImage returns at once if an icon is already
     * loaded or a load is in progress.
     */
    override fun onStart(owner: LifecycleOwner) {
        loadContactImage()
    }

    override fun onGetTemplate(): Template {
        val itemListBuilder = ItemList.Builder()

        // Row cap taken from the host's list content limit, or 6 if the constraint service call
        // throws. For example, with a limit of 6, the list holds the header row plus at most 5
        // detail rows.
        val maxRows: Int =
            try {
                val manager =
                    carContext.getCarService(ConstraintManager::class.java)
                manager.getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
            } catch (e: Exception) {
                6
            }

        // There is no else branch, so an unhandled contact type adds no rows at all.
        when (contact) {
            is EmployeeContact -> {
                // A null or blank display name falls back to the localized "unknown" string. The
                // other two branches do the same.
                val name = contact.displayName?.takeIf { it.isNotBlank() }
                    ?: carContext.getString(R.string.unknown)

                itemListBuilder.addItem(
                    Row.Builder()
                        .setTitle(name)
                        .setImage(contactIcon ?: getPlaceholderIcon(), Row.IMAGE_TYPE_ICON)
                        .build()
                )

                // Type 2 entries hold e-mail addresses; they are listed after the callable numbers
                val mobileAndExt =
                    contact.numbers?.filterNotNull()?.filter { it.type != 2 && !it.number.isNullOrBlank() }
                        ?: emptyList()
                val emails =
                    contact.numbers?.filterNotNull()?.filter { it.type == 2 && !it.number.isNullOrBlank() }
                        ?: emptyList()

                // The header row already counts towards the list limit
                var itemCount = 1
                // Numbers and e-mails share one counter. With maxRows 6, 3 numbers and 4 e-mails,
                // the counter is 4 after the numbers and reaches 6 after two e-mails, so the other
                // two e-mails are dropped.
                for (number in mobileAndExt) {
                    if (itemCount >= maxRows) break
                    // The filter above has already removed null numbers, so this continue only
                    // keeps num typed as non-null for the click lambda.
                    val num = number.number ?: continue
                    itemListBuilder.addItem(
                        Row.Builder()
                            .setTitle(carContext.getString(getEmployeeNumberType(number.type)))
                            .addText(num)
                            .addAction(
                                Action.Builder()
                                    .setIcon(
                                        CarIcon.Builder(
                                            IconCompat.createWithResource(
                                                carContext,
                                                R.drawable.call_icon_modal
                                            )
                                        )
                                            .build()
                                    )
                                    .setOnClickListener { AutoCallUtils.makeCall(num, carContext) }
                                    .build()
                            )
                            .build()
                    )
                    itemCount++
                }
                // E-mail rows only fill the slots the callable numbers left free, and they get no
                // call action.
                for (number in emails) {
                    if (itemCount >= maxRows) break
                    val num = number.number ?: continue
                    itemListBuilder.addItem(
                        Row.Builder()
                            .setTitle(carContext.getString(R.string.email))
                            .addText(num)
                            .build()
                    )
                    itemCount++
                }
            }
            is CompanyContact -> {
                // Company contacts always show the placeholder. loadContactImage resolves no image
                // source for them, so contactIcon stays null.
                val name = contact.mName?.takeIf { it.isNotBlank() }
                    ?: carContext.getString(R.string.unknown)

                itemListBuilder.addItem(
                    Row.Builder()
                        .setTitle(name)
                        .setImage(getPlaceholderIcon(), Row.IMAGE_TYPE_ICON)
                        .build()
                )

                val number = contact.mDialNumber?.takeIf { it.isNotBlank() }
                // A number is added only if it is not blank and the cap leaves room for a row
                // besides the header. It is always labelled with the mobile string.
                if (number != null && 1 < maxRows) {
                    itemListBuilder.addItem(
                        Row.Builder()
                            .setTitle(carContext.getString(R.string.phone_number_mobile))
                            .addText(number)
                            .addAction(
                                Action.Builder()
                                    .setIcon(
                                        CarIcon.Builder(
                                            IconCompat.createWithResource(
                                                carContext,
                                                R.drawable.call_icon_modal
                                            )
                                        )
                                            .build()
                                    )
                                    .setOnClickListener { AutoCallUtils.makeCall(number, carContext) }
                                    .build()
                            )
                            .build()
                    )
                }
            }
            is PhonebookContact -> {
                val name = contact.name?.takeIf { it.isNotBlank() }
                    ?: carContext.getString(R.string.unknown)

                itemListBuilder.addItem(
                    Row.Builder()
                        .setTitle(name)
                        .setImage(contactIcon ?: getPlaceholderIcon(), Row.IMAGE_TYPE_ICON)
                        .build()
                )

                // The serialized number list is read from the contact's data first, then from its
                // field value.
                val phoneNumbersListJsonToString =
                    contact.getData(PhonebookContact.DATA_NUMBERS)
                        ?: contact.getFieldValue(PhonebookContact.DATA_NUMBERS)

                // Only a string starting with "[" is handed to the mapper as a JSON array.
                // Anything else, including null or empty, gives no number rows.
                val phoneNumbersList =
                    if (!phoneNumbersListJsonToString.isNullOrEmpty() && phoneNumbersListJsonToString.startsWith(
                            "["
                        )
                    ) {
                        PhoneNumberMapper.getPhonebookContactPhoneNumbersList(
                            phoneNumbersListJsonToString,
                            carContext,
                        )
                            .toList()
                            .filter { it.number.isNotBlank() }
                    } else {
                        emptyList()
                    }

                var itemCount = 1
                for (number in phoneNumbersList) {
                    // Same cap as in the employee branch. A null or blank label is shown as the
                    // generic phone number string.
                    if (itemCount < maxRows) {
                        itemListBuilder.addItem(
                            Row.Builder()
                                .setTitle(
                                    number.label?.takeIf { it.isNotBlank() }
                                        ?: carContext.getString(R.string.phone_number)
                                )
                                .addText(number.number)
                                .addAction(
                                    Action.Builder()
                                        .setIcon(
                                            CarIcon.Builder(
                                                IconCompat.createWithResource(
                                                    carContext,
                                                    R.drawable.call_icon_modal
                                                )
                                            )
                                                .build()
                                        )
                                        .setOnClickListener {
                                            AutoCallUtils.makeCall(
                                                number.number,
                                                carContext
                                            )
                                        }
                                        .build()
                                )
                                .build()
                        )
                        itemCount++
                    } else {
                        break
                    }
                }
            }
        }

        // The header title is a fixed string, not a resource, and the start action pops this
        // screen.
        return ListTemplate.Builder()
            .setSingleList(itemListBuilder.build())
            .setHeader(
                Header.Builder()
                    .setTitle("Contact Details")
                    .setStartHeaderAction(Action.BACK)
                    .build()
            )
            .build()
    }

    /**
     * Maps an employee number type to a string resource: 0 is office, 1 is extension and 2 is
     * e-mail. Null or any other value gets the generic phone number label.
     */
    fun getEmployeeNumberType(type: Int?): Int {
        return when (type) {
            0 -> R.string.coligo_phone_number_office
            1 -> R.string.phone_number_extension
            2 -> R.string.email
            else -> R.string.phone_number
        }
    }

    /**
     * Returns the cached circular placeholder if there is one. Otherwise it returns the plain user
     * icon at once and starts rendering the circular version. Until that render fills the cache,
     * every call starts another render.
     */
    private fun getPlaceholderIcon(): CarIcon {
        val cacheKey = "placeholder_default"
        val cached = iconCache[cacheKey]
        if (cached != null) return cached

        val defaultIcon = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.bnb_icon_user)
        ).build()

        // Render the circular placeholder asynchronously and refresh the screen once it is cached
        AutoUIUtils.drawAvatar(
            carContext = carContext,
            baseBitmap = null,
            isPlaceholder = true,
        ) { circularBitmap ->
            val circularCarIcon = CarIcon.Builder(
                IconCompat.createWithBitmap(circularBitmap)
            ).build()
            // The cache lives in the companion object, so once filled, every screen instance in
            // the process reuses it.
            iconCache[cacheKey] = circularCarIcon
            // invalidate asks the host to call onGetTemplate again, so the cached circular icon
            // replaces the plain one.
            lifecycleScope.launch(Dispatchers.Main) { invalidate() }
        }

        return defaultIcon
    }

    private fun loadContactImage() {
        // Skips the load if an avatar is already shown or a load is in progress.
        if (contactIcon != null || isLoadingAvatar) return

        isLoadingAvatar = true
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // For an employee, a non-empty local image file comes first. Otherwise fileId
                // decides the source: empty gives null, an http(s) URL is passed to Coil as a
                // string, a value not starting with "/" is downloaded as a server file id, and an
                // absolute path is used only if that file exists and is non-empty.
                val imageResolvable: Any? = when (contact) {
                    is EmployeeContact -> {
                        val resolved = ImageToolsHelper.getContactImage(App.appContext, contact)
                        if (resolved.exists() && resolved.length() > 0) {
                            resolved
                        } else {
                            val fileId = contact.bitmap?.fileId
                            when {
                                fileId.isNullOrEmpty() -> null
                                fileId.startsWith("http://") || fileId.startsWith("https://") -> fileId
                                !fileId.startsWith("/") -> downloadEmployeeImage(contact, fileId)
                                else -> {
                                    File(fileId).takeIf { it.exists() && it.length() > 0 }
                                }
                            }
                        }
                    }
                    is PhonebookContact -> {
                        val rawAvatar = contact.getData(PhonebookContact.AVATAR)
                            ?: contact.getFieldValue(PhonebookContact.AVATAR)
                            ?: contact.getAvatar()
                        // The avatar is taken from the data, then the field value, then
                        // getAvatar(). The resolved URL is used only if it is non-empty.
                        resolveAvatarUrl(rawAvatar).takeIf { it.isNotEmpty() }
                    }
                    else -> null
                }

                // With no source, the flag is cleared so a later start can retry. contactIcon
                // stays null and the placeholder remains.
                if (imageResolvable == null) {
                    isLoadingAvatar = false
                    return@launch
                }

                // The request is 128 by 128 pixels. Hardware bitmaps are disabled so that toBitmap
                // can draw the drawable into a software ARGB_8888 bitmap.
                val request = ImageRequest.Builder(carContext)
                    .data(imageResolvable)
                    .size(128, 128)
                    .allowHardware(false)
                    .target(object : Target {
                        override fun onStart(placeholder: Drawable?) {}
                        override fun onSuccess(result: Drawable) {
                            try {
                                val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)
                                // drawAvatar returns the circular bitmap through a callback. The
                                // callback stores the icon, clears the flag and rebuilds the
                                // template.
                                AutoUIUtils.drawAvatar(carContext, bitmap, false) { circular ->
                                    contactIcon =
                                        CarIcon.Builder(IconCompat.createWithBitmap(circular))
                                            .build()
                                    isLoadingAvatar = false
                                    invalidate()
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error drawing avatar", e)
                                isLoadingAvatar = false
                            }
                        }
                        // If the load fails, the placeholder stays. Only the flag is cleared, so
                        // the next onStart will try again.
                        override fun onError(error: Drawable?) {
                            isLoadingAvatar = false
                        }
                    })
                    .build()

                // Coil's enqueue returns at once and reports the result through the target above.
                // It is called on the main dispatcher.
                withContext(Dispatchers.Main) { Coil.imageLoader(carContext).enqueue(request) }
            } catch (e: Exception) {
                // Catches failures while resolving the source, such as file checks, before the
                // request is enqueued.
                Log.e(TAG, "Error resolving avatar", e)
                isLoadingAvatar = false
            }
        }
    }

    /**
     * Downloads the employee's image using the session access token and the shared REST connector,
     * and writes it to the same file ImageToolsHelper.getContactImage points to. Because of that,
     * the next load finds it through the local-file check. It returns null if there is no token or
     * connector, if the body is missing or empty, or if any exception is thrown.
     */
    private suspend fun downloadEmployeeImage(
        contact: EmployeeContact,
        fileId: String,
    ): File? = withContext(Dispatchers.IO) {
        try {
            val token = SessionManager(App.appContext).getAccessToken() ?: return@withContext null
            val restConnector = SwyxLoginManager.restConnector ?: return@withContext null
            val targetFile = ImageToolsHelper.getContactImage(App.appContext, contact)
            val response = restConnector.getFile(token, fileId)
            val body = response.body()?.bytes()
            // An empty body is treated as a failure, so no zero-length file is written.
            if (body == null || body.isEmpty()) return@withContext null
            FileOutputStream(targetFile).use { it.write(body) }
            targetFile
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading avatar for ${contact.id}", e)
            null
        }
    }

    companion object {
        private val TAG: String = SwyxAutoContactDetailsScreen::class.java.simpleName
        /**
         * Shared by all instances and not synchronized. Here it only ever holds the circular
         * placeholder under one key.
         */
        private val iconCache = mutableMapOf<String, CarIcon>()
    }
}
