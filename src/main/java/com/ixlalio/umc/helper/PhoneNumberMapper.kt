/*
 * Turns stored phone-number JSON into PhoneNumber lists and looks up device contacts by phone
 * number through the Android contacts provider. A lookup checks the contacts permission and a
 * cache keyed by the number string, then queries PhoneLookup and passes the first row to
 * createPhonebookContactFromCursor. That method splits the display name, fills a PhonebookContact
 * and runs the phone and email sub-queries that attach numbers and addresses to it. The phone
 * sub-query writes numbers as JSON objects with number and contactNumberType keys, which are keys
 * that getPhonebookContactPhoneNumbersList also reads.
 */
package com.ixlalio.umc.helper

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import androidx.compose.runtime.mutableStateListOf
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umca.App
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlin.io.use
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton, so the lookup cache and the projections below are shared by every caller in the
 * process.
 */
object PhoneNumberMapper {

    /**
     * Blank input, the literal text null, or a parse failure gives an empty list. Any exception
     * inside the loop is logged and swallowed, and the method returns the entries already added.
     */
    fun getPhonebookContactPhoneNumbersList(
        phoneNumbersJson: String?,
        context: Context
    ): List<PhoneNumber> {
        // Built as a Compose snapshot state list but returned typed as a plain List; every exit
        // path returns this same instance.
        val phoneNumbers = mutableStateListOf<PhoneNumber>()
        if (phoneNumbersJson.isNullOrBlank() || phoneNumbersJson == "null") return phoneNumbers

        try {
            val gson = Gson()
            // Every value in each element must be a string, so a nested object or array value
            // makes Gson throw into the catch below. The elvis covers fromJson returning null.
            val phoneNumbersData = gson.fromJson<List<Map<String, String>>>(
                phoneNumbersJson,
                object : TypeToken<List<Map<String, String>>>() {}.type
            ) ?: return phoneNumbers

            for (json in phoneNumbersData) {
                // Either key name is accepted, and number wins over value; for example,
                // {"value":"0301234","contact_number_type":"Home"} still yields a number typed
                // Home.
                val fullNumber = json["number"] ?: json["value"] ?:""
                if (fullNumber.isNullOrBlank()) continue

                fullNumber.startsWith("+")
                // If resolvePhoneNumber returns null, the !! throws, and the generic catch logs
                // it. Parsing then stops with the numbers gathered so far.
                val number = PhoneNumberHelper.resolvePhoneNumber(App.appContext, fullNumber, true)!!
                // The type key is read in camel or snake case, and a missing type becomes an empty
                // string.
                val type = json["contactNumberType"] ?: json["contact_number_type"] ?:""
                phoneNumbers.add(PhoneNumber(number, type ))
            }

        } catch (e: JsonSyntaxException) {
            // Handle case where the data isn't valid JSON
            Log.w("JSON_ERROR", "Expected JSON array but got: $phoneNumbersJson")
            Log.e("JSON_ERROR", "Failed to parse phone numbers JSON", e)
        } catch (e: Exception) {
            Log.w("JSON_ERROR", "Expected JSON array but got: $phoneNumbersJson")
            Log.e("JSON_ERROR", "Unexpected error during parsing", e)
        }
        return phoneNumbers
    }

    /**
     * Parses a JSON array of PhoneNumber objects and resets every type to empty. A + is added
     * wherever the number has none: 4930123 becomes +4930123, while +4930123 stays as is. Null or
     * empty input gives an empty list, and malformed JSON throws JsonSyntaxException to the
     * caller. contains checks the whole string, so a + anywhere, not only at the start, counts as
     * present.
     */
    fun getRosterContactPhoneNumbersList(phoneNumbersJson: String?): ArrayList<PhoneNumber> {
        var phoneNumbers: ArrayList<PhoneNumber> = ArrayList()
        val gson = Gson()
        val listType = object : TypeToken<List<PhoneNumber>>() {}.type
        if (phoneNumbersJson?.isNotEmpty() == true) {
            phoneNumbers = gson.fromJson(phoneNumbersJson, listType)
        }
        return ArrayList(phoneNumbers.map {
            PhoneNumber(
                if (it.number.contains("+")) it.number else "+${it.number}",
                ""
            )
        })
    }

    /**
     * createPhonebookContactFromCursor reads these columns by position 0 to 3, so reordering them
     * changes which value becomes the name, avatar, id and lookup key.
     */
    private val PROJECTION_SEARCH = arrayOf(
        ContactsContract.PhoneLookup.DISPLAY_NAME,
        ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
        ContactsContract.PhoneLookup._ID,
        ContactsContract.PhoneLookup.LOOKUP_KEY
    )
    /**
     * Keyed by the exact string passed in, so the same number in another format is a separate
     * entry. A null value records a lookup that found no contact.
     */
    private val searchByNumberPhonebookResult = HashMap<String, PhonebookContact?>()

    /**
     * Search local contact by phone number
     *
     * @param phoneNumber Phone number to be used to search on phonebook
     *
     * @return PhonebookContact contact found
     */
    @Throws(JSONException::class)
    fun getLocalPhonebookContactByPhoneNumber(phoneNumber: String?): PhonebookContact? {
        // Permission is checked before the cache, so a cached result is not returned once contacts
        // permission is missing.
        if (!Permission.checkContactsPermission(App.appContext)) {
            Logger.w("Search local contact - no permission. discard.")
            return null
        }
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            Logger.i("Search local contact discarded. phone number empty or null")
            return null
        }

        // containsKey is used instead of a null check, so a cached miss returns null without
        // querying again.
        if (searchByNumberPhonebookResult.containsKey(phoneNumber)) {
            Logger.d("Get it from cache!")
            return searchByNumberPhonebookResult[phoneNumber]
        }

        val contentResolverPhonebook = App.appContext.contentResolver
        // Encoding keeps characters such as # part of the number instead of being read as URI
        // syntax.
        val phonebookContactUri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)
        )

        var phonebookContact: PhonebookContact? = null
        // A failed query returns null without caching, so the next call for that number queries
        // again.
        val phonebookCursor = try {
            contentResolverPhonebook.query(
                phonebookContactUri,
                PROJECTION_SEARCH, null, null, null
            )
        } catch (e: Exception) {
            Logger.e("Unexpected error looking for a local contact", e)
            return null
        }
        // Only the first matching row is used even when several contacts share the number. A null
        // cursor or an empty result leaves null, which is then cached.
        phonebookCursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                phonebookContact = createPhonebookContactFromCursor(cursor, contentResolverPhonebook)
            }
        }
        searchByNumberPhonebookResult[phoneNumber] = phonebookContact
        return phonebookContact
    }

    /**
     * Reads a row in PROJECTION_SEARCH column order. A null or empty display name returns an empty
     * contact with no id set. Otherwise the last space-separated word becomes the last name: "Ana
     * Maria Lopez" gives first name "Ana Maria" and last name "Lopez". A single word stays whole,
     * with an empty last name.
     */
    @Throws(JSONException::class)
    fun createPhonebookContactFromCursor(cursor: Cursor, contentResolver: ContentResolver) : PhonebookContact {
        val phonebookContact = PhonebookContact()
        var firstName = cursor.getString(0)
        val avatar = cursor.getString(1)
        val id = cursor.getString(2)
        val lookup = cursor.getString(3)
        val rawContactId = getRawContactId(id, contentResolver)
        if (rawContactId != null) {
            getCompanyName(rawContactId, contentResolver)
        }
        if (firstName == null || firstName.isEmpty()) {
            return phonebookContact
        }
        var lastName = ""

        if (firstName.split(" ").size > 1) {
            lastName = firstName.substring(firstName.lastIndexOf(" ") + 1)
            firstName = firstName.substring(0, firstName.lastIndexOf(' '))
        }
        phonebookContact.setValue(PhonebookContact.ID, id)
        phonebookContact.setValue(LocalContact.LOCAL_CONTACT_ID, id)
        phonebookContact.setValue(PhonebookContact.FIRST_NAME, firstName)
        phonebookContact.setValue(PhonebookContact.LAST_NAME, lastName)
        phonebookContact.setValue(PhonebookContact.AVATAR, avatar)
        // Numbers and emails are queried by the aggregate contact id, and each call adds one more
        // provider query per lookup.
        getLocalContactNumbers(contentResolver, id, phonebookContact)
        getLocalContactMails(contentResolver, id, phonebookContact)
        return phonebookContact
    }
    /**
     * Fetches the whole Organization data row for this raw contact, because the projection is
     * null. Returns the company of the first row, or null when there is no row or the query
     * returns null.
     */
    private fun getCompanyName(rawContactId: String, contentResolver: ContentResolver): String? {
        val organizationMimeType = Organization.CONTENT_ITEM_TYPE
        val selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(rawContactId, organizationMimeType)

        return contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            null, selection, selectionArgs, null
        )?.use { cursor ->
            // 쿼리 결과가 유효할 경우, 커서를 첫 번째 행으로 이동합니다.
            if (cursor.moveToFirst()) {
                // 커서가 첫 번째 행으로 이동한 후에야 getString을 호출합니다.
                cursor.getString(
                    cursor.getColumnIndex(Organization.COMPANY)
                )
            } else {
                null
            }
        }
    }
    /**
     * Returns the first raw contact id the provider lists as a string, or "-1" when the contact
     * has no raw contact rows. Returns null only when the query itself returns null.
     */
    private fun getRawContactId(contactId: String, contentResolver: ContentResolver): String? {
        val projection = arrayOf(ContactsContract.RawContacts._ID)
        val selection = ContactsContract.RawContacts.CONTACT_ID + "=?"
        val selectionArgs = arrayOf(contactId)

        // 쿼리 결과를 null 체크하고, use 블록으로 감싸 리소스를 자동으로 닫습니다.
        contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null
        )?.use { cursor ->
            // 커서가 비어있지 않고, 첫 번째 행으로 이동할 수 있다면
            val rawContactId = if (cursor.moveToFirst()) {
                // 해당 컬럼 인덱스에서 값을 가져옵니다.
                cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID))
            } else {
                // 커서가 비어있다면, -1을 사용합니다.
                -1
            }
            return rawContactId.toString()
        }
        // 쿼리가 null을 반환하면 null을 반환합니다.
        return null
    }

    /**
     * Stores the contact's numbers under DATA_NUMBERS as one JSON array text. The text is built
     * from the list of JSON object strings, so toString yields [{...}, {...}]. Work and Home keep
     * their label, and every other provider type, including main or custom, is labeled Mobile. A
     * contact with no numbers gets "[]".
     */
    @Throws(JSONException::class)
    private fun getLocalContactNumbers(contentResolver: ContentResolver, id: String, contact: PhonebookContact) {
        val contactNumbers = java.util.ArrayList<String>()
        var selectPhoneQuery: Cursor? =null
        try{
            selectPhoneQuery = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                arrayOf(id), null
            )
        }catch (e: RuntimeException){
            // After a failed query the cursor stays null, so DATA_NUMBERS is left unset rather
            // than set to an empty array.
            Logger.w("Error querying the contacts.$e")
        }

        if (selectPhoneQuery != null) {
            selectPhoneQuery.use { selectPhoneCursor ->
                var mainNumber: String? = null
                while (selectPhoneCursor.moveToNext()) {
                    var number = selectPhoneCursor.getString(selectPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: continue
                    // Separators are stripped first, so "+49 (30) 123-45" becomes "+493012345".
                    number = PhoneNumberUtils.stripSeparators(number)
                    if (number == null || number.length == 0) {
                        continue
                    }
                    // Keep the number only if every character is a non-separator
                    var onlySeparator = true
                    for (c in number.toCharArray()) {
                        onlySeparator = onlySeparator && PhoneNumberUtils.isNonSeparator(c)
                    }
                    if (!onlySeparator) {
                        Logger.d("PhoneNumber excluded " + selectPhoneCursor.getString(selectPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                        continue
                    }
                    when (selectPhoneCursor.getInt(selectPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) {
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> {
                            run {
                                val json = JSONObject()
                                json.put("contactNumberType", "Work")
                                json.put("number", number)
                                contactNumbers.add(json.toString())
                            }
                        }
                        ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> {
                            run {
                                val json = JSONObject()
                                json.put("contactNumberType", "Home")
                                json.put("number", number)
                                contactNumbers.add(json.toString())
                            }
                        }
                        else -> {
                            if (mainNumber == null) {
                                mainNumber = number
                            }
                            run {
                                val json = JSONObject()
                                json.put("contactNumberType", "Mobile")
                                json.put("number", number)
                                contactNumbers.add(json.toString())
                            }
                        }
                    }
                }
                // Set inside use, so the value is written only when the query returned a cursor.
                contact.setValue(PhonebookContact.DATA_NUMBERS, contactNumbers.toString())
            }
        }
    }

    /**
     * Walks the email rows in provider order and skips null addresses or ones that fail Android's
     * email pattern. Each address that passes goes both to the contact's appendices and to the
     * returned list. A null cursor returns an empty list and leaves the contact untouched.
     */
    private fun getLocalContactMails(contentResolver: ContentResolver, id: String, contact: PhonebookContact): List<String> {
        val contactMails = ArrayList<String>()
        val selectEmailQuery =
            contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION_EMAIL, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                arrayOf(id), null
            ) ?: return contactMails
        selectEmailQuery.use { selectEmailCursor ->
            var mainEmail: String? = null
            while (selectEmailCursor.moveToNext()) {
                val email = selectEmailCursor.getString(selectEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS))
                if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    continue
                }
                if (mainEmail == null) {
                    var i = 0
                    try {
                        // A type that cannot be read leaves i at 0, which matches no branch of the
                        // when below.
                        i = selectEmailCursor.getInt(selectEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))
                    } catch (e: NumberFormatException) {
                        Logger.d("Error Email type is not valid " + e.message)
                    } catch (e1: NullPointerException) {
                        Logger.d("Error getting email type " + e1.message)
                    }
                    when (i) {
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK -> {
                            mainEmail = email
                        }
                    }
                }
                contactMails.add(email)
                contact.appendices.addEmail(email)
            }
            if (mainEmail == null && contactMails.isNotEmpty()) {
                contactMails[0]
            }
        }
        return contactMails
    }

    /**
     * Declared after the functions but initialized with the object, so both projections are ready
     * before any lookup runs.
     */
    private val PROJECTION_PHONE_NUMBER = arrayOf(
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE
    )
    private val PROJECTION_EMAIL = arrayOf(
        ContactsContract.CommonDataKinds.Email.ADDRESS,
        ContactsContract.CommonDataKinds.Email.TYPE
    )
}
