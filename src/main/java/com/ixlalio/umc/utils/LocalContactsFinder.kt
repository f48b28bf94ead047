/*
 * Loads address-book entries from the Android contacts provider and turns each row into a Contact
 * with names, company, photo, phone numbers and emails. The WorkManager worker's doWork reads
 * every contact flagged as having a phone number and publishes the result in the shared companion
 * field mContacts, which getFullContactsList copies for callers. The companion also answers
 * on-demand lookups by lookup key, by phone number (through a per-number result cache) and by free
 * text over names and numbers. Every path passes rows to createContactFromCursor, which reads the
 * first four cursor columns in PROJECTION_SEARCH order and runs further provider queries per
 * contact for the raw id, organisation, phones and emails.
 */
package com.ixlalio.umc.utils

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Patterns
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ixlalio.umc.calls.models.Contact
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umca.App
import java.util.Locale

/**
 * Reads the local device contacts using a background thread.
 */
class LocalContactsFinder(
        val context: Context,
        workerParams: WorkerParameters
) : Worker(context, workerParams)
{

    /**
     * Companion members are shared by every worker instance and by callers that never create a
     * worker, so the loaded list and the number cache live here rather than on the instance.
     */
    companion object
    {
        /** List of local contacts. Loaded in the background by doWork. */
        @Volatile
        var mContacts: LocalContactsList = LocalContactsList()

        // Keyed by the phone number string exactly as passed in; a null value is stored when no
        // contact matched, and the containsKey check returns that null too. Nothing in this class
        // removes entries.
        private val searchByNumberResult = HashMap<String, Contact?>()

        /** Fields for local contacts search on the contact dial typing a number  */
        private val PROJECTION_SEARCH = arrayOf(
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY
        )

        /** Fields for local contacts phone number retrieval  */
        private val PROJECTION_PHONE_NUMBER = arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
        )

        // Builds a one-time request for this worker class; once enqueued, WorkManager runs doWork
        // on a background thread.
        fun buildWorkRequest(): OneTimeWorkRequest
        {
            return OneTimeWorkRequest.Builder(LocalContactsFinder::class.java).build()
        }

        // getLocalContactMails reads these columns by name, so their order here does not matter.
        private val PROJECTION_EMAIL: Array<String> = arrayOf(
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.TYPE
        )

        /**
         * Builds a Contact object from the current row of the cursor.
         */
        fun createContactFromCursor(cursor: Cursor, contentResolver: ContentResolver): Contact
        {
            var lastName: String
            var firstName: String
            val contact = Contact()
            // Every contact built here carries this fixed alias, even when the display name is
            // missing and nothing else is filled in.
            contact.alias = "LocalContact"

            //Get display name
            val displayName = cursor.getString(0)

            //Get contact photo thumbnail
            val urlPhoto = cursor.getString(1)

            //Get contact id
            val contactId = cursor.getString(2)
            // Column positions are fixed: 0 name, 1 photo, 2 contact id, 3 lookup key, so any
            // projection passed in must keep this order.
            val externalId = cursor.getString(3)

            // The contact id in column 2 must be non-null; a null id throws here before any field
            // is set.
            val rawContactId = getRawContactId(contactId!!, contentResolver)

            var company: String? = null

            // The raw id and company queries run before the display-name check, so they are issued
            // even for rows that end up mostly empty.
            if(rawContactId != null)
            {
                company = getCompanyName(rawContactId, contentResolver)
            }

            if (displayName != null && displayName.isNotEmpty())
            {
                // The last space splits the name: "Mary Ann Lee" gives first name "Mary Ann" and
                // last name "Lee", while "Cher" has one part and gives first name "Cher" and an
                // empty last name.
                if (displayName.split(" ").size > 1)
                {
                    lastName = displayName.substring(displayName.lastIndexOf(" ") + 1)
                    firstName = displayName.substring(0, displayName.lastIndexOf(' '))
                }
                else
                {
                    // Don't know what's first and what's last, so consider the name as the
                    // first name
                    lastName = ""
                    firstName = displayName
                }

                // Add ID to private info
                contact.initPrivateInfo()
                // An empty lookup key is stored as null, so later checks only need to test for
                // null.
                contact.privateInfo.externalID = if(externalId.isNullOrEmpty()) null else externalId
                contact.privateInfo.lastName = lastName
                contact.privateInfo.firstName = firstName
                contact.displayName = displayName

                contact.privateInfo.company = company

                // Add photo
                contact.publicInfo = Contact.PublicInfo()
                contact.publicInfo.urlPhoto = urlPhoto

                //Add first name for querying
                contact.initMatchings()
                // The matching first name holds the whole display name, not the split first name.
                contact.matchings.firstName = displayName

                //Get contact numbers list
                getLocalContactNumbers(contentResolver, contactId, contact)

                // Also sets privateInfo.defaultEmail as a side effect; the returned list is only
                // copied when non-empty, leaving emails untouched otherwise.
                val email = getLocalContactMails(contentResolver, contactId, contact)
                if (email.isNotEmpty())
                {
                    contact.privateInfo.emails = email.toTypedArray()
                }

                // The suffix keeps local ids apart from other ids: contact id "42" becomes
                // "42_Local".
                contact.contactId = contactId + "_Local"
            }
            // When the display name is null or empty the contact is returned with only the alias
            // set, and privateInfo, publicInfo and matchings are not initialised.
            return contact
        }

        // Returns the id of the first raw contact belonging to the aggregated contact; null comes
        // back only when the provider query itself returns null.
        private fun getRawContactId(contactId: String, contentResolver: ContentResolver): String?
        {
            val projection = arrayOf(ContactsContract.RawContacts._ID)
            val selection = ContactsContract.RawContacts.CONTACT_ID + "=?"
            val selectionArgs = arrayOf(contactId)
            val rawContactCursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null) ?: return null
            // With no matching row the default stays -1, so the string "-1" is returned and then
            // used as a raw id by getCompanyName.
            var rawContactId = -1
            if (rawContactCursor.moveToFirst()) {
                rawContactId = rawContactCursor.getInt(rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID))
            }
            rawContactCursor.close()
            return rawContactId.toString()
        }

        // Selects data rows of the organisation mime type for one raw contact and reads the DATA
        // column, which for organisation rows holds the company; only the first row is used and
        // null is returned when there is none.
        private fun getCompanyName(rawContactId: String, contentResolver: ContentResolver): String?
        {
            val selectionArgs = arrayOf(rawContactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
            val cursor: Cursor? =
            contentResolver.query(ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.RAW_CONTACT_ID
                        + " = ? AND "
                        + ContactsContract.Data.MIMETYPE
                        + " = ?",
                selectionArgs,
                null) ?: return null
            var companyName: String? = null
            if (cursor!!.moveToFirst()) {
                companyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA))
            }
            cursor.close()
            return companyName
        }

        // Splits the contact's phone numbers into work, home and mobile lists on privateInfo and
        // chooses a default number; if the query fails or returns null the contact's number fields
        // stay unset.
        private fun getLocalContactNumbers(contentResolver: ContentResolver, id: String, contact: Contact)
        {
            val cursor: Cursor? =
            try
            {
                // A RuntimeException from the provider is logged and treated like a null cursor,
                // so one failing contact does not stop a whole load.
                contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION_PHONE_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    arrayOf(id), null)
            }
            catch (e: RuntimeException)
            {
                Logger.w("Error querying the contacts." + e)
                null
            }
            if (cursor == null)
            {
                return
            }
            val mobileNumbers = ArrayList<String>()
            val workNumbers = ArrayList<String>()
            val homeNumbers = ArrayList<String>()
            var firstNumber: String? = null
            while (cursor.moveToNext())
            {
                // Rows without a number value are skipped rather than stored as empty entries.
                val number: String = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: continue
                // Separators are removed first: "+1 (555) 010-2000" becomes "+15550102000".
                val cleanNumber = PhoneNumberUtils.stripSeparators(number)
                if (cleanNumber == null || cleanNumber.isEmpty())
                {
                    continue
                }
                // A number is kept only if every remaining character passes isNonSeparator;
                // otherwise it is logged and skipped.
                var isValidNumber = true
                for (c in cleanNumber.toCharArray())
                {
                    isValidNumber = isValidNumber && PhoneNumberUtils.isNonSeparator(c)
                }
                if (!isValidNumber)
                {
                    Logger.d("PhoneNumber excluded $number")
                    continue
                }
                // The type is read only for numbers that passed the checks above.
                val type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))
                //LOCAL TYPE PHONE CONSTANTS
                //TYPE_CUSTOM   =   0
                //TYPE_HOME =   1
                //TYPE_MOBILE   =   2
                //TYPE_WORK =   3
                when (type) {
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK  -> workNumbers.add(cleanNumber)
                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME  -> homeNumbers.add(cleanNumber)
                    else                                              -> {
                        // firstNumber remembers the first number of any type other than work or
                        // home, which makes it the preferred default.
                        if (firstNumber == null)
                        {
                            firstNumber = cleanNumber
                        }
                        //Mobile numbers and any other type go to the mobile number list
                        mobileNumbers.add(cleanNumber)
                    }
                }
            }
            contact.privateInfo.workNumbers = workNumbers.toTypedArray()
            contact.privateInfo.homeNumbers = homeNumbers.toTypedArray()
            contact.privateInfo.mobileNumbers = mobileNumbers.toTypedArray()
            // Default order is the first non-work, non-home number, then the first home, then the
            // first work. Rows home "111" and mobile "222" give "222"; rows work "333" and home
            // "111" give "111".
            contact.privateInfo.defaultNumber =
                when {
                    firstNumber != null -> firstNumber
                    homeNumbers.isNotEmpty() -> homeNumbers[0]
                    workNumbers.isNotEmpty() -> workNumbers[0]
                    mobileNumbers.isNotEmpty() -> mobileNumbers[0]
                    else -> null
                }
            // The cursor is closed only after the loop; an exception while reading rows would
            // leave it open.
            cursor.close()
        }

        // Returns every address that matches the platform email pattern, in cursor order, and sets
        // privateInfo.defaultEmail as a side effect; a null cursor returns an empty list and
        // leaves the default unset.
        private fun getLocalContactMails(contentResolver: ContentResolver, id: String, contact: Contact): List<String>
        {
            val emails: MutableList<String> = mutableListOf()

            val cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION_EMAIL,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                arrayOf(id), null) ?: return emails

            var defaultEmail: String? = null

            while (cursor.moveToNext())
            {
                // Null addresses and addresses rejected by Patterns.EMAIL_ADDRESS are skipped and
                // never become the default.
                val currEmail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)) ?: continue

                if (!Patterns.EMAIL_ADDRESS.matcher(currEmail).matches())
                {
                    continue
                }

                // Prefer the first work email as default, otherwise the first valid email
                // will be assigned
                if (defaultEmail == null)
                {
                    // The type is only examined until a work address has been found; failures to
                    // read it are logged and the address is still added.
                    try
                    {
                        val mailType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))
                        if (mailType == ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        {
                            defaultEmail = currEmail
                        }
                    }
                    catch (e: NumberFormatException)
                    {
                        Logger.d("Error Email type is not valid " + e.message)
                    }
                    catch (e: NullPointerException)
                    {
                        Logger.d("Error getting email type " + e.message)
                    }
                }
                // Work and non-work addresses alike are collected, so the list keeps every valid
                // address.
                emails.add(currEmail)
            }
            cursor.close()
            contact.privateInfo.defaultEmail = when
                {
                    defaultEmail != null -> defaultEmail
                    emails.isNotEmpty()  -> emails[0]
                    else                 -> null
                }
            return emails
        }

        /**
         * Lookups a local contact using the lookup key.
         *
         * @param lookUpKey A lookup key.
         *
         * @return The corresponding contact or null if not found or if the query fails.
         */
        fun getLocalContactByLookUpKey(lookUpKey: String): Contact?
        {
            // Uses the application context, so this can be called without a worker instance.
            val contentResolver = App.appContext.contentResolver
            //withAppendedPath that can be obtained via lookup_key
            val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookUpKey)
            var contact: Contact? = null
            //Search query
            var cursor: Cursor?
            try
            {
                // The lookup URI resolves the key to its contact, and PROJECTION_SEARCH supplies
                // the column order that createContactFromCursor expects.
                cursor = contentResolver.query(uri,  //Set the query destination
                        PROJECTION_SEARCH,  //The project to retrieve
                        null,
                        null,
                        null)
            }
            catch (e: Exception) //Querying local contacts isn't high priority, make it catch all
            {
                Logger.e("Unexpected error looking for a local contact", e)
                return null
            }
            // Only the first row is used; an empty result leaves contact null.
            if (cursor != null && cursor.moveToFirst())
            {
                // Build the contact
                contact = createContactFromCursor(cursor, contentResolver)
            }
            cursor?.close()
            return contact
        }

        /**
         * Lookups a local contact using the phone number.
         *
         * @param phoneNumber A phone number.
         *
         * @return The corresponding contact or null if not found or not having permissions
         * to read local contacts.
         */
        fun getLocalContactByPhoneNumber(phoneNumber: String?): Contact?
        {
            // The checks run in order: permission, empty input, cache, then the provider query.
            var contact: Contact?
            if (!Permission.checkContactsPermission(App.appContext))
            {
                Logger.w("Search local contact - no permission. discard.")
                return null
            }
            if (phoneNumber == null || TextUtils.isEmpty(phoneNumber))
            {
                Logger.i("Search local contact discarded. phone number empty or null")
                return null
            }
            // A cached null is returned as well, so a number that matched nothing is not queried
            // again.
            if (searchByNumberResult.containsKey(phoneNumber))
            {
                Logger.d("Get it from cache!")
                return searchByNumberResult[phoneNumber]
            }
            val contentResolver = App.appContext.contentResolver
            //Construct URI by specifying phone number in local contact search key
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
            //search query
            var cursor: Cursor?
            try
            {
                cursor = contentResolver.query(uri,
                        PROJECTION_SEARCH, null, null, null)
            }
            catch (e: Exception) //Querying local contacts isn't high priority, make it catch all
            {
                Logger.e("Unexpected error looking for a local contact", e)
                // A query failure returns before the cache is written, so the number is looked up
                // again on the next call.
                return null
            }
            contact = null
            if (cursor != null && cursor.moveToFirst())
            {
                contact = createContactFromCursor(cursor, contentResolver)
            }
            // The result is cached whether or not a contact was found.
            searchByNumberResult[phoneNumber] = contact
            cursor?.close()
            return contact
        }

        /**
         * Returns true if the display name starts with the query text or has a word
         * starting with it (case insensitive).
         */
        private fun isQueryMatched(queryText: String, displayName: String): Boolean
        {
            val lowercaseQuery = queryText.lowercase(Locale.ROOT)
            val lowercaseDisplayName = displayName.lowercase(Locale.ROOT)
            val extractedChars = StringBuilder()

            // The condition inside the loop does not depend on the character, so the result is
            // true exactly when the name is non-empty and either starts with the query or contains
            // a space followed by it. Query "an" matches "Jo Ann" through " an" but not "Joan".
            for (char in lowercaseDisplayName)
            {
                if(lowercaseDisplayName.startsWith(lowercaseQuery) || lowercaseDisplayName.contains(" $lowercaseQuery"))
                    extractedChars.append(char)
            }
            return extractedChars.toString().isNotEmpty()
        }

        /**
         * Searches the local contacts by phone number or display name.
         *
         * @return A list of local contacts
         */
        fun getContactsListQuery(query: String): LocalContactsList
        {
            // Without permission an empty list is returned rather than null.
            if (!Permission.checkContactsPermission(App.appContext))
            {
                Logger.`in`("No Permission to read local contacts")
                return LocalContactsList()
            }

            Logger.d("Execute Local contact search.")
            Logger.d("Search $query Thread ${Thread.currentThread().name}")

            // The first four columns follow the order that createContactFromCursor reads by
            // position; positions 5 and 6 (DATA1 and DATA4) hold the phone number and its
            // normalised form in phone rows and are read below.
            val projection = arrayOf(
                    "display_name",
                    "photo_thumb_uri",
                    "contact_id",
                    "lookup",
                    ContactsContract.Contacts.Data._ID,
                    ContactsContract.Contacts.Data.DATA1,
                    ContactsContract.Data.DATA4,
            )

            //Construct search condition
            val selection: String = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
                    "AND (${ContactsContract.Data.DATA1} LIKE ? " +
                    "OR ${ContactsContract.Data.DATA4} LIKE ? " +
                    "OR ${ContactsContract.Contacts.DISPLAY_NAME} LIKE ? )"

            // The query goes in as bound arguments with wildcards on both sides: "55" becomes
            // "%55%" and matches anywhere in the number, normalised number or name.
            val selectionArgs = arrayOf("%$query%", "%$query%", "%$query%")

            val sortOrder
                = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            val contentResolver = App.appContext.contentResolver

            val startTime = System.currentTimeMillis()

            var cursor: Cursor?
            //Search query
            try
            {
                // A failing query is logged and leaves cursor null, which yields an empty result
                // list.
                cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder)
            }
            catch (e: Exception)
            {
                Logger.w("Error query. ", e)
                cursor = null
            }

            // Contact ids already added, because each phone row of the same contact arrives as a
            // separate row.
            val displayIds = HashSet<String>()
            val contacts = LocalContactsList()
            var contact: Contact?

            cursor?.use { cursor ->
                //Search results
                while (cursor.moveToNext())
                {
                    // A full Contact, with its extra provider queries, is built for every row
                    // before the duplicate and match checks run.
                    contact = createContactFromCursor(cursor, contentResolver)
                    val currCid = cursor.getString(2)

                    // Add the contact only if the display name or a phone number matches the query and we haven't received
                    // the contact yet (there can be the same contact with many phone numbers, here we just want one)
                    if (!displayIds.contains(currCid) && (isQueryMatched(query, contact!!.displayName)
                                    || cursor.getString(5)?.contains(query, ignoreCase = true) == true
                                    || cursor.getString(6)?.contains(query, ignoreCase = true) == true))
                    {
                        // Add the contact
                        contacts.add(contact!!)
                        displayIds.add(currCid!!) // since we already added it to the list dont search for it again!!
                    }
                }
            }

            val endTime = System.currentTimeMillis()
            // Logs the query, thread name, result count and elapsed milliseconds.
            Logger.out("LocalContacts.Search $query Thread ${Thread.currentThread().name}${contacts.size} local contacts in ${endTime - startTime} ms")
            return contacts
        }

        /**
         * Returns a copy of the global contact list loaded by doWork.
         */
        fun getFullContactsList(): LocalContactsList
        {
            // Returns a shallow copy, so callers can change the list without affecting mContacts,
            // while the Contact objects themselves are shared.
            return LocalContactsList(mContacts)
        }

        /**
         * A list of local contacts.
         */
        class LocalContactsList : ArrayList<Contact>
        {
            constructor() : super()
            /**
             * Copy constructor used by getFullContactsList.
             */
            constructor(lc: LocalContactsList) : super(lc)
        }
    }

    /**
     * Loads all the local contacts having a phone number and stores the result in a
     * global list: mContacts.
     *
     * Permissions needed: READ_CONTACTS
     */
    override fun doWork(): Result
    {
        // Without permission the work ends as failed and mContacts keeps its previous value.
        if (!Permission.checkContactsPermission(App.appContext))
        {
            Logger.`in`("No Permission to read local contacts")
            return Result.failure()
        }

        val projection = PROJECTION_SEARCH

        // Used as a bare SQL condition, this keeps only contacts whose has-phone-number flag is
        // non-zero.
        val selection: String = ContactsContract.Contacts.HAS_PHONE_NUMBER

        val sortOrder = ContactsContract.Contacts.DISPLAY_NAME
        val cr = context.contentResolver

        val startTime = System.currentTimeMillis()

        // The query runs outside any try block, so a provider exception ends doWork before
        // mContacts is replaced.
        val cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder)

        val contacts = LocalContactsList()
        // A null cursor or zero rows leaves contacts empty, and that empty list still replaces
        // mContacts below.
        cursor?.use { cursor ->
            if (cursor.count > 0)
            {
                while (cursor.moveToNext())
                {
                    val contact = createContactFromCursor(cursor, cr)
                    contacts.add(contact)
                }
            }
        }
        // The list is filled completely before this single assignment, so readers of the volatile
        // field see either the old list or the new one, never a partly loaded list.
        mContacts = contacts

        val endTime = System.currentTimeMillis()
        Logger.out("LocalContacts. Loaded " + contacts.size + " local contacts in " + (endTime - startTime) + " ms")

        return Result.success()
    }
}
