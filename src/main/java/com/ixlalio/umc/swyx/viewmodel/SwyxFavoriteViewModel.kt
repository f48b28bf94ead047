/*
 * Keeps the user's favourite contacts for a Compose screen. It merges server favourites, fetched
 * and written over the REST connector, with phonebook favourites marked in LocalContactsProvider.
 * Changes to server favourites are appended to `_items` first, then the whole list is PUT and, on
 * success, fetched again so `_items` mirrors the server. Each fetch or query change reruns
 * `filterFavorites`, which rebuilds `filteredItems` from local, colleague and shared favourites as
 * the source preferences allow. A single open call-actions menu is tracked by item id.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavDirections
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.phonebook.local.LocalContactPhone
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.swyx.entity.model.CompanyContact
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.entity.model.SwyxFavorite
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.utils.common.interfaces.ContactItem
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.ui.fragments.ColigoContactFragment
import com.ixlalio.umc.helper.ContactFiltersPrefs
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_COMPANY
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_EMPLOYEE
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_PHONEBOOK
import com.ixlalio.umc.swyx.fragment.SwyxContactFragmentDirections
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umc.utils.Strings
import com.ixlalio.umca.App
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Server favourites live in `_items` and are the basis for every membership check. Local phonebook
 * favourites are never stored there and are rebuilt from the provider on each filter run.
 */
class SwyxFavoriteViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Created on first use, which is the first `filterFavorites` run, from the application
     * context.
     */
    private val prefs by lazy {
        ContactFiltersPrefs(
            getApplication<Application>().applicationContext
        )
    }

    /**
     * Compose state read by `filterFavorites` each time it runs, so setting it alone does not
     * refilter; `queryFavorites` sets it and refilters.
     */
    var query: String by mutableStateOf("")

    /**
     * Holds the last fetched server list plus any items appended since, before the next fetch
     * replaces them.
     */
    private val _items = mutableStateListOf<SwyxFavorite>()

    val items: List<SwyxFavorite>
        get() = _items

    private val _localItems = mutableStateListOf<SwyxFavorite>()

    val localItems: List<SwyxFavorite>
        get() = _localItems

    /**
     * Cleared and refilled as a whole by each `filterFavorites` run, so the UI never sees a
     * partial merge of two runs.
     */
    private val _filteredItems = mutableStateListOf<SwyxFavorite>()

    val filteredItems: SnapshotStateList<SwyxFavorite>
        get() = _filteredItems

    /**
     * An empty string means no menu is open.
     */
    private var callMenuShownItemId by mutableStateOf("")

    /**
     * Serialises `filterFavorites` runs, so concurrent launches cannot interleave their clear and
     * addAll steps on `_filteredItems`.
     */
    private val mutex = Mutex()

    /**
     * Quietly does nothing if there is no access token, no connector or no response body, leaving
     * `_items` and the filtered list as they were. On success it replaces `_items`, then refilters
     * so the visible list follows.
     */
    fun fetchFavourites() {
        viewModelScope.launch(Dispatchers.Main) {
            val session = SessionManager(App.appContext)
            val accessToken = session.getAccessToken() ?: return@launch
            val restConnector = SwyxLoginManager.restConnector ?: return@launch
            val response = restConnector.getFavorites(accessToken)
            val favList = response?.body() ?: return@launch
            updateItems(favList)
            filterFavorites()
        }
    }

    /**
     * Renumbers `index` 1..n in list order on the very objects passed, so three items indexed 2,
     * 5, 9 become 1, 2, 3. It then PUTs the whole list and refetches only on a successful
     * response. A failed PUT leaves the appended items in `_items` without a server copy.
     */
    private fun syncFavorites(favList: List<SwyxFavorite>) {
        favList.forEachIndexed { i, f -> f.index = i + 1 }
        viewModelScope.launch(Dispatchers.Main) {
            val session = SessionManager(App.appContext)
            val accessToken = session.getAccessToken() ?: return@launch
            val restConnector = SwyxLoginManager.restConnector ?: return@launch
            restConnector.putFavorites(accessToken, favList)?.let {
                if (it.isSuccessful) {
                    fetchFavourites()
                }
            }
        }
    }

    /**
     * Local phonebook favourites are unmarked through the provider, and the refetch in its
     * callback refreshes the lists. Server favourites are deleted by `favoriteId`, and the list is
     * refetched only if the response succeeds, so a failed delete changes nothing locally.
     */
    fun deleteFavorite(fav: SwyxFavorite) {
        if (isLocalContact(fav)) {
            LocalContactsProvider.INSTANCE.get().toggleFavorite(fav.favoriteId.toLong()) { _, _ ->
                fetchFavourites()
            }
            return
        }

        viewModelScope.launch(Dispatchers.Main) {
            val session = SessionManager(App.appContext)
            val accessToken = session.getAccessToken() ?: return@launch
            val restConnector = SwyxLoginManager.restConnector ?: return@launch
            restConnector.deleteFavorite(accessToken, fav.favoriteId)?.let {
                if (it.isSuccessful) {
                    fetchFavourites()
                }
            }
        }
    }

    private fun addItem(item: SwyxFavorite) {
        _items.add(item)
    }

    /**
     * Copies the incoming list so later changes to the caller's list do not reach `_items`.
     */
    private fun updateItems(newItems: List<SwyxFavorite>) {
        _items.clear()
        _items.addAll(newItems.toList())
    }

    /**
     * Changes only the in-memory list; nothing is sent to the server, and the next fetch restores
     * the item if it still exists there.
     */
    fun removeItem(item: SwyxFavorite) {
        _items.remove(item)
    }

    fun isFavouriteEmployee(employeeId: Long): Boolean {
        return _items.any { it.employee != null && it.employee?.employeeId == employeeId }
    }

    /**
     * Matches on label text alone, so a phonebook contact and a company favourite with the same
     * label both count as favourites.
     */
    private fun isFavouritePhonebook(displayName: String): Boolean {
        return _items.any { it.label == displayName }
    }

    fun isFavouriteCompanyContact(mName: String?): Boolean {
        return _items.any { it.label == mName }
    }

    /**
     * Picks the check by runtime type; any other `ContactItem` type is reported as not a
     * favourite.
     */
    fun isFavourite(item: ContactItem): Boolean {
        if (item is EmployeeContact) {
            return isFavouriteEmployee(item.employeeId)
        }
        if (item is PhonebookContact) {
            return isFavouritePhonebook(item.displayName)
        }
        if (item is CompanyContact) {
            return isFavouriteCompanyContact(item.mName)
        }
        return false
    }

    fun removeFavorite(item: ContactItem) {
        findFavorite(item)?.let {
            deleteFavorite(it)
        }
    }

    /**
     * Has no phonebook branch, so `removeFavorite` on a `PhonebookContact` finds nothing and does
     * nothing. For company contacts it returns the first label match.
     */
    private fun findFavorite(item: ContactItem): SwyxFavorite? {
        if (item is EmployeeContact) {
            return _items.firstOrNull { it.employee != null && it.employee?.employeeId == item.employeeId }
        }
        if (item is CompanyContact) {
            return _items.firstOrNull { it.label == item.mName }
        }
        return null
    }

    private fun findFavoriteCompanyContact(mName: String?): SwyxFavorite? {
        return _items.firstOrNull { it.label == mName }
    }

    fun toggleFavouriteEmployee(
        isFavourite: Boolean,
        employee: EmployeeContact
    ) {
        if (isFavourite) {
            removeFavorite(employee)
        } else {
            addFavorite(employee)
        }
    }

    fun addFavorite(item: EmployeeContact) {
        // The next index is one above the highest so far, or 1 for an empty list; indexes 1, 2, 5
        // give 6. `syncFavorites` renumbers afterwards anyway.
        val index = (_items.maxOfOrNull { it.index } ?: 0) + 1
        addItem(
            SwyxFavorite(
                0,
                item,
                index,
                item.number ?: "",
                item.displayName ?: "",
                false,
                false
            )
        )
        // The whole list is sent, not only the new item, because the PUT replaces the server's
        // favourites as a set.
        syncFavorites(_items)
    }

    fun toggleFavouriteCompanyContact(
        isFavourite: Boolean,
        mDialNumber: String?,
        mName: String?
    ) {
        if (isFavourite) {
            findFavoriteCompanyContact(mName)?.let {
                deleteFavorite(it)
            }
        } else {
            addFavoriteCompanyContact(mDialNumber, mName)
        }
    }

    /**
     * Its callback is empty, so unlike `deleteFavorite` no refetch follows and `filteredItems`
     * keeps its old content until the next filter run. A null id does nothing.
     */
    fun toggleFavouritePhonebookContact(localContactId: Long?) {
        try {
            localContactId?.let { id ->
                LocalContactsProvider.INSTANCE.get().toggleFavorite(id) { _, _ -> }
            }
        } catch (e: IllegalStateException) {
            Log.e(ColigoContactFragment.TAG, e.message, e)
        }
    }

    /**
     * Returns false for a null id and when the provider throws `IllegalStateException`.
     */
    fun isFavouritePhonebookContact(localContactId: Long?): Boolean {
        try {
            return localContactId?.let { id ->
                LocalContactsProvider.INSTANCE.get().isFavorite(id)
            } ?: false
        } catch (e: IllegalStateException) {
            Log.e(ColigoContactFragment.TAG, e.message.toString())
        }
        return false
    }

    /**
     * Company favourites are stored with a null employee, which is how `filterFavorites` later
     * sorts them into the shared source.
     */
    private fun addFavoriteCompanyContact(mDialNumber: String?, mName: String?) {
        val index = (_items.maxOfOrNull { it.index } ?: 0) + 1
        addItem(
            SwyxFavorite(
                0,
                null,
                index,
                mDialNumber ?: "",
                mName ?: "",
                false,
                false
            )
        )
        syncFavorites(_items)
    }

    fun addFavorite(item: CompanyContact) {
        val index = (_items.maxOfOrNull { it.index } ?: 0) + 1
        addItem(
            SwyxFavorite(
                0,
                null,
                index,
                item.mDialNumber ?: "",
                item.mName ?: "",
                false,
                false
            )
        )
        syncFavorites(_items)
    }

    fun queryFavorites(value: String) {

        query = value
        filterFavorites()
    }

    /**
     * When the master `contact_filter_sources_key` is off, all three sources are included whatever
     * their own flags are. When it is on, each source needs its own key. For example, with local
     * on and colleagues and shared off, only phonebook favourites appear. Results keep the order
     * local, colleagues, shared.
     */
    fun filterFavorites() {
        viewModelScope.launch(Dispatchers.IO) {
            // Read before taking the lock; the per-source flags are read inside it.
            val contactFiltersEnabled = prefs.getBoolean("contact_filter_sources_key", false)
            mutex.withLock {

                val resultList = mutableListOf<SwyxFavorite>()
                if ((prefs.getBoolean("local_source_key", false)) || !contactFiltersEnabled) {
                    // Null while the provider is still loading or if it throws, in which case the
                    // local part is skipped for this run.
                    val localItems = gelLocalContact()
                    localItems?.let {
                        resultList.addAll(
                            localItems.toList().filter {
                                Strings.checkIfAnyStringInListStartsWith(
                                    query,
                                    it.label.split(" "),
                                    it.label
                                )
                            })
                    }
                }


                // Colleagues are server favourites with an employee attached.
                if ((prefs.getBoolean("colleagues_source_key", false)) || !contactFiltersEnabled) {
                    resultList.addAll(_items.toList().filter {
                        it.employee != null && Strings.checkIfAnyStringInListStartsWith(
                            query,
                            it.label.split(" "),
                            it.label
                        )
                    })
                }
                // Shared favourites are server favourites without an employee, such as the company
                // contacts added here.
                if ((prefs.getBoolean("shared_source_key", false)) || !contactFiltersEnabled) {
                    resultList.addAll(_items.toList().filter {
                        it.employee == null && Strings.checkIfAnyStringInListStartsWith(
                            query,
                            it.label.split(" "),
                            it.label
                        )
                    })
                }
                // Both steps run under the mutex, so another run cannot slip in between the clear
                // and the fill.
                _filteredItems.clear()
                _filteredItems.addAll(resultList)
            }
        }
    }

    /**
     * Builds favourites only from loaded contacts that the provider marks as favourite, with index
     * 0 and an empty number. It returns null while contacts are loading and on any exception,
     * which callers treat as no local data.
     */
    private fun gelLocalContact(): List<SwyxFavorite>? {
        try {
            val localItems = LocalContactsProvider.INSTANCE.get()

            return if (!localItems.isLoadingContacts) {
                localItems.loadedContacts?.filter {
                    localItems.isFavorite(it.id)
                }.orEmpty().map {
                    // Local favourites carry the contact id as their favourite id
                    SwyxFavorite(
                        it.id.toInt(),
                        null,
                        0,
                        "",
                        it.name ?: "",
                        false,
                        false
                    )
                }
            } else null
        } catch (e: Exception) {
            return null
        }
    }


    /**
     * Returns false while the provider is loading, so during loading even phonebook favourites are
     * treated as server ones and deletion goes through REST. Otherwise it needs a loaded contact
     * that is marked favourite and whose id equals `favoriteId`.
     */
    fun isLocalContact(item: SwyxFavorite): Boolean {
        val localContactsProvider = LocalContactsProvider.INSTANCE?.get() ?: return false
        if (localContactsProvider.isLoadingContacts) {
            return false
        }
        // Favourites loaded from the server are never local, even if their id matches a contact id.
        if (item in _items) {
            return false
        }
        return localContactsProvider.loadedContacts?.any {
            localContactsProvider.isFavorite(it.id) && it.id == item.favoriteId.toLong()
        } ?: false
    }

    /**
     * Matches by id alone without checking the favourite mark, and returns null while loading or
     * if no contact has that id.
     */
    fun getLocalContact(item: SwyxFavorite): LocalContact? {
        val localContactsProvider = LocalContactsProvider.INSTANCE.get()
        if (localContactsProvider.isLoadingContacts) {
            return null
        }
        return localContactsProvider.loadedContacts?.firstOrNull {
            it.id == item.favoriteId.toLong()
        }
    }

    /**
     * A null phone list maps to an empty list.
     */
    private fun toPhoneNumber(phones: List<LocalContactPhone>?): List<PhoneNumber> {
        return phones.orEmpty().map {
            PhoneNumber(
                it.phone,
                it.type
            )
        }
    }

    /**
     * The first argument is always an empty string. Local contacts pass a JSON array of their
     * phones and employees a JSON array of their numbers, while company favourites pass the stored
     * number string unchanged.
     */
    fun pickNumber(
        item: SwyxFavorite,
        onEmployeeContact: (employeeid: String, numbers: String) -> Unit,
        onPhonebookContact: (employeeid: String, numbers: String) -> Unit,
        onCompanyContact: (employeeid: String, numbers: String) -> Unit
    ) {
        if (isLocalContact(item)) {
            val localContact = getLocalContact(item)
            val phones = toPhoneNumber(localContact?.phones)
            val jsonString = Gson().toJson(phones)
            onPhonebookContact("", jsonString)
            return
        }

        item.employee?.let {
            val jsonString = Gson().toJson(it.numbers)
            onEmployeeContact("", jsonString)
            return
        }

        onCompanyContact("", item.number)
    }

    /**
     * Returns null only when a local favourite's contact cannot be found. Employee and company
     * favourites always produce an action.
     */
    fun getContactDetailsAction(item: SwyxFavorite, ctx: Context): NavDirections? {
        if (isLocalContact(item)) {
            val localContact = getLocalContact(item)
            localContact?.let {
                val photoString = it.avatarString ?: ""
                val phones = toPhoneNumber(it.phones)
                val contactCompanyName = it.companyName ?: ""
                return SwyxContactFragmentDirections.actionFragmentContactsToFragmentContactDetails(
                    CONTACT_TYPE_PHONEBOOK,
                    it.id.toString(),
                    "",
                    it.id,
                    it.name,
                    photoString,
                    "",
                    "",
                    Gson().toJson(phones),
                    "", "",
                    isPhonebookContact = false,
                    isLocalContact = true,
                    isRosterUser = false,
                    isFavourite = true,
                    fromContacts = true,
                    showRecents = false,
                    isUnknown = false,
                    chatUserId = "",
                    companyName = contactCompanyName
                )
            } ?: return null
        }
        // Employee favourites pass the employee id, a resolved image URI, and the numbers as JSON.
        val contact = item.employee
        if (contact != null) {
            val id = contact.employeeId
            val name = contact.name ?: ""
            val imageExtracted = ImageToolsHelper.getContactImage(ctx, contact)
            val imageUri = ImageToolsHelper.extractImageUri(imageExtracted)
            val numbers = contact.numbers
            val numbersString = Gson().toJson(numbers)
            return SwyxContactFragmentDirections.actionFragmentContactsToFragmentContactDetails(
                CONTACT_TYPE_EMPLOYEE,
                id.toString(),
                "",
                0L,
                name,
                imageUri.toString(),
                "",
                "",
                numbersString,
                "",
                "",
                isPhonebookContact = false,
                isLocalContact = false,
                isRosterUser = false,
                isFavourite = true,
                fromContacts = true,
                showRecents = false,
                isUnknown = false,
                chatUserId = contact.chatUserId.toString(),
                companyName = ""
            )
        }
        // Company favourites reach this point: not local and with no employee.
        val id = item.favoriteId
        val name = item.label
        val numbers = item.number
        val typeToken = object : TypeToken<List<PhoneNumber>>() {}.type
        // Only the first parsed number is passed on, or the stored number string if none parse.
        val numbersParsed = parsePhoneNumbers(typeToken.typeName, numbers).firstOrNull()?.number ?: numbers
        // Unlike the other two branches, the numbers argument here is one plain number, not a JSON
        // list.
        return SwyxContactFragmentDirections.actionFragmentContactsToFragmentContactDetails(
            CONTACT_TYPE_COMPANY,
            id.toString(),
            "",
            0L,
            name,
            "",
            "",
            "",
            numbersParsed,
            "",
            "",
            isPhonebookContact = false,
            isLocalContact = false,
            isRosterUser = false,
            isFavourite = true,
            fromContacts = true,
            showRecents = false,
            isUnknown = false,
            chatUserId = "",
            companyName = ""
        )
    }

    /**
     * Opening a menu for one item implicitly closes it for any other, since only one id is kept.
     */
    fun showCallActionsMenuForItemId(itemId: String) {
        callMenuShownItemId = itemId
    }

    fun isCallMenuVisible(itemId: String): Boolean {
        return callMenuShownItemId == itemId
    }

    /**
     * With the id cleared, `isCallMenuVisible("")` would also return true, so real item ids are
     * expected to be non-empty.
     */
    fun closeCallMenu() {
        callMenuShownItemId = ""
    }


    /**
     * Accepts either a JSON array of phone numbers or a single JSON string. A string such as
     * `"100"` becomes one number of type `"Mobile"`. Null, empty, other JSON values such as
     * numbers or objects, and input that fails to parse all yield an empty list rather than an
     * exception.
     */
    fun parsePhoneNumbers(label: String, phoneNumbersJson: String?): List<PhoneNumber> {
        if (phoneNumbersJson.isNullOrEmpty()) return emptyList()

        val gson = Gson()
        val listType = object : TypeToken<List<PhoneNumber>>() {}.type

        try {
            val jsonElement = JsonParser.parseString(phoneNumbersJson)

            return when {
                jsonElement.isJsonArray -> {
                    gson.fromJson(jsonElement, listType)
                }

                jsonElement.isJsonPrimitive && jsonElement.asJsonPrimitive.isString -> {
                    listOf(PhoneNumber(jsonElement.asString, "Mobile"))
                }

                else -> {
                    emptyList()
                }
            }
        } catch (e: Exception) {
            return emptyList()
        }
    }
}
