/*
 * Resolves display names, avatars and country names for phone numbers and extensions from several
 * sources: the Grid roster (users, then non-user extensions), the Swyx employee repository, the
 * remote phonebook and local device contacts. getAvatar and getDisplayName choose the Swyx or the
 * Grid path from the build flavor, and the Grid path relies on the roster lookups defined here.
 * Roster matching parses the number out of each entry's extension field and compares it by exact
 * string equality with the argument. Every method is a stateless companion function that reads
 * shared singletons, so results reflect whatever those providers hold at call time.
 */
package com.ixlalio.umc.helper

import android.text.TextUtils
import android.util.Log
import com.galvevik.vera.R
import com.galvevik.vera.core.rest.RestTarget
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.helper.UriHelper
import com.galvevik.vera.grid.phonebook.PhonebookProvider
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.settings.SettingsStateProvider
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.ixlalio.umc.calls.models.Call
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.swyx.repository.EmployeeRepository
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umc.utils.ui.CountryCodeRepository
import com.ixlalio.umca.App
import com.ixlalio.umca.BuildConfig
import java.util.Locale

class DataResolver {

    companion object {

        private val tag = DataResolver::class.simpleName

        /* filter avatar from users roster (URI values) */
        fun resolveAvatar(extension: String): String {
            // A missing roster manager or roster gives "", the same result as no match.
            val all = GridProvider.INSTANCE.obtain(App.appContext).rosterManager?.roster ?: return ""
            var avatar: String
            for (item in all.users) {
                item.getFieldValue(RosterUser.EXTENSION)?.let {
                    // Only extensions containing "@" (URI form) are considered here;
                    // findRosterUser below also accepts bare extensions.
                    if (it.isNotEmpty() && it.contains("@")) {
                        val cleanNumber = UriHelper.parseNumberFromUri(it)
                        if (cleanNumber == extension) {
                            avatar = resolveAvatarUrl(item.getFieldValue(RosterUser.AVATAR))
                            // A matched user whose avatar resolves to empty does not end the
                            // search; later users and then non-user extensions are still tried.
                            if (avatar.isNotEmpty()) {
                                return avatar
                            }
                        }
                    }
                }
            }
            // Non-user extensions are searched only when no roster user produced a non-empty
            // avatar.
            for (item in all.rosterNonUserExtension) {
                item.getFieldValue(RosterUser.EXTENSION)?.let {
                    if (it.isNotEmpty() && it.contains("@")) {
                        val cleanNumber = UriHelper.parseNumberFromUri(it)
                        if (cleanNumber == extension) {
                            avatar = resolveAvatarUrl(item.getFieldValue(RosterUser.AVATAR))
                            if (avatar.isNotEmpty()) {
                                return avatar
                            }
                        }
                    }
                }
            }
            return ""
        }

        /* purely numeric extensions get a '+' prefix; a roster user with a matching extension supplies the display name */
        fun resolveDisplayName(extension: String): String {
            var number = extension
            val all = GridProvider.INSTANCE.obtain(App.appContext).rosterManager.roster
            // An all-digit extension such as "4930123" becomes "+4930123"; an empty string also
            // passes all() and becomes "+".
            if (extension.all { Character.isDigit(it) }) {
                number = "+$extension"
            }
            // Without a roster the possibly prefixed number is returned as is.
            if (all == null) {
                return number
            }
            for (item in all.users) {
                item.getFieldValue(RosterUser.EXTENSION)?.let {
                    if (!TextUtils.isEmpty(it) && it.contains("@")) {
                        val cleanNumber = UriHelper.parseNumberFromUri(it)
                        // The comparison uses the original extension, not the "+" form; later
                        // matches overwrite earlier ones, and a null display name keeps the
                        // previous value.
                        if (cleanNumber == extension) {
                            number = item.getFieldValue(RosterUser.DISPLAY_NAME) ?: number
                        }
                    }
                }
            }
            return number
        }

        /**
         * Unlike resolveDisplayName, no "+" is added and non-user extensions are searched too,
         * after users, so a matching non-user name overrides a user's name. With no match the
         * input comes back unchanged.
         */
        fun resolveDisplayNameInCallScreen(extension: String): String {
            val all = GridProvider.INSTANCE.obtain(App.appContext).rosterManager.roster ?: return extension
            var number = extension

            for (item in all.users) {

                item.getFieldValue(RosterUser.EXTENSION)?.let {
                    if (!TextUtils.isEmpty(it) && it.contains("@")) {
                        val cleanNumber = UriHelper.parseNumberFromUri(it)
                        if (cleanNumber == extension) {
                            number = item.getFieldValue(RosterUser.DISPLAY_NAME) ?: number

                        }
                    }
                }
            }

            for (item in all.rosterNonUserExtension) {

                item.getFieldValue(RosterUser.EXTENSION)?.let {
                    if (!TextUtils.isEmpty(it) && it.contains("@")) {
                        val cleanNumber = UriHelper.parseNumberFromUri(it)
                        if (cleanNumber == extension) {
                            number = item.getFieldValue(RosterUser.DISPLAY_NAME) ?: number

                        }
                    }
                }
            }
            return number
        }

        fun getAvatar(displayedNumber: String): String {
            // The flavor string is compared case-sensitively here, whereas
            // FlavorHelper.isSwyxFlavor ignores case.
            when (BuildConfig.FLAVOR_api) {
                "swyx" -> {
                    Log.i(tag, "resolveAvatar :: Swyx")
                    // A null employee avatar is mapped to "" so both branches return a non-null
                    // string.
                    return EmployeeRepository.resolveEmployeeAvatar(displayedNumber) ?: ""
                }
                else -> {

                    Log.i(tag, "resolveAvatar :: Grid")
                    return resolveAvatar(displayedNumber)
                }
            }
        }

        fun getDisplayName(callParticipant: Call.CallParticipant?): String {
            return when (BuildConfig.FLAVOR_api) {
                "swyx" -> {
                    Log.i(tag, "resolveDisplayName :: Swyx")
                    // Swyx priority: the call's own label, then employee name, then local contact
                    // name, then the raw number, then the localized anonymous text.
                    val displayedLabel = callParticipant?.displayedLabel
                    val displayedNumber = callParticipant?.displayedNumber ?: ""

                    // resolve employee first and if not found fall to local device contact
                    var contactName =
                        if (displayedNumber.isNotEmpty()) {
                            EmployeeRepository.resolveEmployeeDisplayName(displayedNumber)
                                .takeIf { it != displayedNumber }
                        } else {
                            null
                        }
                    // Device contacts are read only with contacts permission; the first contact
                    // with any phone matching via areNumbersMatching supplies the name.
                    if (contactName == null && displayedNumber.isNotEmpty()
                        && Permission.checkContactsPermission(App.appContext)
                    ) {
                        val localContacts = LocalContactsProvider.INSTANCE?.get()?.contactList
                        val contact = localContacts?.filterNotNull()?.firstOrNull { localContact ->
                            localContact.phones.any { PhoneNumberHelper.areNumbersMatching(it.phone, displayedNumber) }
                        }
                        contactName = contact?.name
                    }
                    val anonymous = App.appContext.getString(R.string.anonymous)
                    // Example: empty label, no employee or contact, number "201" gives "201"; if
                    // the number is empty too, the anonymous text is used.
                    when {
                        !displayedLabel.isNullOrEmpty() -> displayedLabel
                        !contactName.isNullOrEmpty() -> contactName
                        displayedNumber.isNotEmpty() -> displayedNumber
                        else -> anonymous
                    }

                }
                else -> {
                    Log.i(tag, "resolveDisplayName :: Coligo")
                    var displayedLabel =
                        if (callParticipant?.displayedLabel.isNullOrEmpty().not()) {
                            callParticipant?.displayedLabel ?: ""
                        } else {
                            // Because resolveDisplayNameInCallScreen returns its input on no
                            // match, the anonymous text is chosen only when the number is null or
                            // empty.
                            if (resolveDisplayNameInCallScreen(callParticipant?.displayedNumber ?: "").isNotEmpty()) {
                                val number = callParticipant?.displayedNumber ?: ""
                                resolveDisplayNameInCallScreen(number)

                            } else {
                                App.appContext.getString(R.string.anonymous)
                            }
                        }
                    // A "+" label whose remainder is a key of RESERVED_NUMBERS loses every "+" and
                    // gets its first character uppercased; if the map held "voicemail",
                    // "+voicemail" would become "Voicemail".
                    if (displayedLabel.startsWith("+")
                            && RestTarget.RESERVED_NUMBERS.containsKey(displayedLabel.replace("+", "")))
                        return displayedLabel.replace("+", "")
                            .replaceFirstChar { it.uppercase(Locale.ROOT) }
                    displayedLabel
                }
            }
        }

        fun findRosterUser(extension: String): RosterUser? {
            // The number parsed from the extension (bare or a SIP URI) must equal the argument. The
            // first such user in roster order is returned.
            val all = RosterProvider.INSTANCE.get() ?: return null
                for (item in all.users) {
                    if (item == null) continue
                    item.getFieldValue(RosterUser.EXTENSION)?.let {
                        if (UriHelper.parseNumberFromUri(it) == extension) {
                            return item
                        }
                    }
                }

            return null
        }

        /**
         * Same matching as findRosterUser, applied to non-user extensions; used only by
         * getContactNameByNumber.
         */
        private fun findNonRosterUser(extension: String): RosterNonUserExtension? {
            val all = RosterProvider.INSTANCE.get() ?: return null
            for (item in all.rosterNonUserExtension) {
                if (item == null) continue
                item.getFieldValue(RosterUser.EXTENSION)?.let {
                    if (UriHelper.parseNumberFromUri(it) == extension) {
                        return item
                    }
                }
            }
            return null
        }

        /**
         * Sources are tried in order: roster users, non-user extensions, phonebook, local
         * contacts. The first matching entry wins even if its name is null, in which case the
         * number is returned without consulting later sources.
         */
        fun getContactNameByNumber(number: String): String {
            if (number.isBlank() || number == "anonymous")
                return App.appContext.getString(R.string.anonymous)
            findRosterUser(number)?.let {
                return it.getFieldValue(RosterUser.DISPLAY_NAME) ?: number
            }
            findNonRosterUser(number)?.let {
                return it.getFieldValue(RosterUser.DISPLAY_NAME) ?: number
            }
            PhonebookProvider.INSTANCE.get()?.contacts?.firstOrNull {
                // One leading "+" is dropped on both sides, so "+4930" and "4930" match;
                // removePrefix strips only a single occurrence.
                it?.phonebookNumber?.removePrefix("+") == number.removePrefix("+")
            }?.let {
                return it.name ?: number
            }
            LocalContactsProvider.INSTANCE?.get()?.asPhonebookContacts?.firstOrNull {
                it?.phonebookNumber?.removePrefix("+") == number.removePrefix("+")
            }?.let {
                return it.name ?: number
            }
            return number
        }

        /**
         * A match whose name is null or equals the number counts as unresolved.
         */
        fun isContactNameResolved(number: String): Boolean {
            return getContactNameByNumber(number) != number
        }

        fun resolveCountryName(callbackNumber: String): String {
            // No settings, or no country found for the number, both yield "".
            val settings = SettingsStateProvider.INSTANCE.settings ?: return ""
            val dialingPrefix = settings.getDialingPrefix(App.appContext)
            val countryName = CountryCodeRepository.findCountryByPhoneNumber(callbackNumber, CountryCodeRepository.getCountryCodes(App.appContext),
                App.appContext, dialingPrefix)
            return countryName ?: ""
        }

    }

}
