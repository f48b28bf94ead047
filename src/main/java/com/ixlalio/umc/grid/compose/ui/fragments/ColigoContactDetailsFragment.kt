/*
 * Shows a contact's details in a Compose view and fills a ContactDetailsViewModel from the
 * navigation arguments and from grid profile, roster and phonebook callbacks. onCreate takes the
 * grid from the hosting ColigoMainActivity, subscribes to the profile and reach managers, and
 * registers a phonebook client and a roster client whose callbacks push data into the view model.
 * onDestroy undoes each of these registrations and reapplies a stored caller ID override. onResume
 * re-reads the arguments and requests the profile on every resume. The Compose content builds
 * recent-call criteria from the same arguments, collects matching recents from the activity-scoped
 * DataViewModel, and routes voicemail and direct-chat actions back into the fragment.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.chatroom.CHAT_TYPE
import com.galvevik.vera.grid.chatroom.CreateRoomChatCallback
import com.galvevik.vera.grid.data.DataClientDeleteCallback
import com.galvevik.vera.grid.data.DataClientInsertCallback
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import com.galvevik.vera.grid.phonebook.clients.PhonebookGroupedClient
import com.galvevik.vera.grid.portal.PortalRepository
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.profile.ProfileUpdateListener
import com.galvevik.vera.grid.reach.ReachOverridesModel
import com.galvevik.vera.grid.reach.ReachStatusUpdateListener
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMessagesActivity
import com.ixlalio.umc.grid.compose.ui.screens.contact_details.ColigoContactDetailsContent
import com.ixlalio.umc.grid.compose.viewmodel.ContactDetailsViewModel
import com.ixlalio.umc.grid.compose.viewmodel.DataViewModel
import com.ixlalio.umc.grid.compose.viewmodel.recent.ContactRecentCriteria
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.utils.common.managers.Permission
import com.google.gson.JsonParser
import kotlin.UninitializedPropertyAccessException

/**
 * Implements ReachStatusUpdateListener only to react to override changes in onUpdateOverrides; the
 * other status callbacks at the end of the class do nothing.
 */
class ColigoContactDetailsFragment : Fragment(R.layout.fragment_contact_details_coligo),
    ReachStatusUpdateListener {
    /**
     * Assigned in onCreate from the host activity; reading it before then throws
     * UninitializedPropertyAccessException, which onUpdateOverrides catches.
     */
    lateinit var grid: Grid
    /**
     * Activity-scoped, so playback state is shared with other fragments of the same activity; it
     * is stopped in onStop.
     */
    private val mediaViewModel: MediaPlayerViewModel by activityViewModels()
    private val dataViewModel: DataViewModel by activityViewModels()
    private val repo = PortalRepository()

    /**
     * Fragment-scoped, so each details screen gets its own state.
     */
    private val viewModel: ContactDetailsViewModel by viewModels()
    /**
     * Nullable so that onDestroy can skip the unregister steps when no client exists.
     */
    private var client: RosterGroupedClient? = null
    private var phonebookClient: PhonebookGroupedClient? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be ColigoMainActivity, otherwise this cast throws; grid has to be set
        // before any of the manager calls below.
        grid = (activity as ColigoMainActivity).grid
        grid.profileManager.subscribe(profileUpdateListener)
        grid.reachManager.subscribe(this)
        // Seeds the caller ID selection with the current overrides before any onUpdateOverrides
        // callback arrives.
        viewModel.setSelectedCallerID(grid.reachManager.overrides)
        // initPhonebook reads grid, so it must run after grid is assigned.
        initPhonebook()
        client = RosterGroupedClient()
        client?.subscribe(itemsInsertCallback)
        client?.subscribe(itemsUpdateCallback)
        // Registration comes after both callbacks are subscribed, so no early roster update is
        // missed by this client.
        client?.let { grid.rosterManager.registerClient(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            val navController = findNavController()

            // Re-create criteria whenever fragment arguments change
            val criteria = remember(arguments) {
                buildContactRecentCriteria()
            }
            // Recreate the recents flow when criteria changes
            val stateFlow = remember(criteria) { 
                dataViewModel.contactRecents(criteria) 
            }
            val contactRecents: List<RecentListItem> =
                stateFlow.collectAsStateWithLifecycle(initialValue = emptyList()).value
            
            ColigoContactDetailsContent(
                navController = navController,
                mediaViewModel = mediaViewModel,
                uiState = contactRecents,
                fetchVoiceMessage = { messageId ->
                    context?.applicationContext?.let {
                        mediaViewModel.downloadVoicemail(messageId, it, repo)
                    }
                },
                deleteVoiceMessage = { messageId ->
                    dataViewModel.deleteVoicemail(messageId)
                },
                getContactRecents = { remoteId -> 
                    if (isAdded) {
                        createDirectChat(remoteId)
                    }
                }
            )
        }
    }

    /**
     * Turns the navigation arguments into a recents filter.
     */
    private fun buildContactRecentCriteria(): ContactRecentCriteria {
        // Blank strings become null, so an empty userId counts as absent.
        val entityId = arguments?.getString("userId")?.takeIf { it.isNotBlank() }
        val remoteId = arguments?.getString("remoteId")?.takeIf { it.isNotBlank() }
        val rosterUserIdentity = arguments?.getString("rosterUserIdentity")?.takeIf { it.isNotBlank() }
        // Bundle.getLong returns 0 for a missing key, and takeIf maps that value (or any
        // non-positive id) to null.
        val localContactId = arguments?.getLong("localContactId")?.takeIf { it > 0 }
        // Comparing with true turns a null arguments Bundle into false.
        val isPhonebookContact = arguments?.getBoolean("isPhonebookContact") == true
        val isRosterUser = arguments?.getBoolean("isRosterUser") == true
        val recentNameArg = arguments?.getString("displayName")
        val recentNumberArg = arguments?.getString("recentNumber")
        val extensionArg = arguments?.getString("extension")
        // A null name or number compares unequal to "Anonymous", so only an explicit match in
        // either field sets the flag.
        val isAnonymous = recentNameArg.equals("Anonymous", ignoreCase = true) || 
            recentNumberArg.equals("Anonymous", ignoreCase = true)
        // As a set, duplicates collapse: extension "201", recentNumber "201" and phoneNumbers
        // [{"number":"555"}] give {"201","555"}.
        val normalizedNumbers = buildSet {
            extensionArg?.let { add(it) }
            recentNumberArg?.let { add(it) }
            addAll(extractPhoneNumbers(arguments?.getString("phoneNumbers")))
        }
        // rosterId is set only for roster users, preferring userId over remoteId; phonebookId only
        // for phonebook contacts.
        return ContactRecentCriteria(
            rosterId = if (isRosterUser) entityId ?: remoteId else null,
            rosterIdentity = rosterUserIdentity,
            localContactId = localContactId,
            phonebookId = if (isPhonebookContact) entityId else null,
            numbers = normalizedNumbers,
            anonymous = isAnonymous
        )
    }

    /**
     * Expects a JSON array of objects and keeps each "number" primitive as a string:
     * [{"number":"123"},{"label":"x"},"456"] yields {"123"}. Malformed JSON or a non-array yields
     * an empty set.
     */
    private fun extractPhoneNumbers(json: String?): Set<String> {
        if (json.isNullOrBlank()) return emptySet()
        return runCatching {
            val element = JsonParser.parseString(json)
            // runCatching is inline, so this return leaves extractPhoneNumbers itself with an
            // empty set.
            val array = element.takeIf { it.isJsonArray }?.asJsonArray ?: return emptySet()
            array.mapNotNull { value ->
                val obj = value.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                obj["number"]?.takeIf { it.isJsonPrimitive }?.asString
            }
                .toSet()
        }.getOrDefault(emptySet())
    }

    override fun onStart() {
        super.onStart()
        (this.activity as ColigoMainActivity).hideBottomNavigation()
    }

    override fun onResume() {
        super.onResume()
        // The arguments are re-read on each resume, so the view model is refreshed from them every
        // time the screen comes back.
        val userId = (arguments?.getString("userId"))
        Log.i(TAG, "UserID: $userId")
        viewModel.userId = userId
        // The result is delivered asynchronously to profileUpdateListener.onProfileReceived.
        grid.profileManager.getProfile(userId)
        getOtherUsersProfile()
        viewModel.getProfileDataFromSettings(grid)
        // Re-checked on resume because the user may have changed the contacts permission while
        // away.
        activity?.let { viewModel.isPermissionGranted.value = Permission.checkContactsPermission(it.baseContext) }
        context?.let { viewModel.refreshDisplayName(it) }
    }

    override fun onStop() {
        super.onStop()
        // Stops voicemail playback once the screen is no longer visible.
        mediaViewModel.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reapplies the caller ID override stored under this key, if one is stored, before the
        // reach listener is removed.
        val reachCallerIdOverride =
            DataStoreManager.getObjectSync("reach_caller_id_key", ReachOverridesModel::class.java)
        reachCallerIdOverride?.let {
            Log.i(TAG, "Reset CallerID to: $it")
            grid.reachManager.setCallerIdOverride(
                it.callerIdOverride,
                it.callerIdSuppressedOverride
            )
        }

        grid.profileManager.unsubscribe(profileUpdateListener)
        grid.reachManager.unsubscribe(this)
        // The phonebook client is nulled so that a later initPhonebook would create a new one; the
        // roster client is unregistered but kept.
        phonebookClient?.let {
            it.unsubscribe(insertPhonebookCallback)
            it.unsubscribe(deletePhonebookCallback)
            grid.phonebookManager.unregisterClient(it)
            phonebookClient = null
        }
        client?.let {
            it.unsubscribe(itemsUpdateCallback)
            it.unsubscribe(itemsInsertCallback)
            grid.rosterManager.unregisterClient(it)
        }
    }

    /**
     * Only onProfileReceived changes state; the other callbacks just log.
     */
    private val profileUpdateListener: ProfileUpdateListener = object : ProfileUpdateListener {
        override fun onProfileReceived(profile: Profile?) {
            getNumbersAndEmails(profile)
            Log.i(TAG, "onProfileReceived")
        }

        override fun onProfileSet() {
            Log.i(TAG, "onProfileSet")
        }

        override fun onProfileReceiveError(error: GridError?) {
            Log.i(TAG, "onProfileReceiveError")
        }

        override fun onProfileSetError(error: GridError?) {
            Log.i(TAG, "onProfileSetError")
        }

        override fun onProfileConnected() {
            Log.i(TAG, "onProfileConnected")
        }

        override fun onProfileDisconnected() {
            Log.i(TAG, "onProfileDisconnected")
        }
    }

    /**
     * Insert and delete both replace the view model's data with the client's whole current grouped
     * phonebook, not with the changed item alone.
     */
    private val insertPhonebookCallback = DataClientInsertCallback {
        phonebookClient?.let {
            (it.get() as PhonebookGrouped?)?.let { phonebookGrouped -> viewModel.setPhonebookGrouped(phonebookGrouped) }
        }
    }

    private val deletePhonebookCallback = DataClientDeleteCallback {
        phonebookClient?.let {
            (it.get() as PhonebookGrouped?)?.let { phonebookGrouped -> viewModel.setPhonebookGrouped(phonebookGrouped) }
        }
    }

    private val itemsInsertCallback =
        DataClientInsertCallback { }

    /**
     * Applies an update only when this screen shows a roster user whose extension equals the
     * item's EXTENSION field; for example, with extension "201" shown, an update to extension
     * "305" is ignored.
     */
    private val itemsUpdateCallback =
        DataClientItemsUpdateCallback { collection ->
            for (item in collection) {
                if (item is RosterUser) {
                    if(viewModel.isRosterUser==true && viewModel.extension.value == item.getFieldValue(RosterUser.EXTENSION)) {
                        Log.i(this@ColigoContactDetailsFragment.tag, "RCV Update")
                        viewModel.updateData(item)
                    }
                }
            }
        }

    /**
     * Stores the raw phone and email values, then rebuilds the lists; a null profile clears both
     * raw fields.
     */
    private fun getNumbersAndEmails(profile: Profile?) {
        viewModel.phone = profile?.phone
        viewModel.email = profile?.email
        profile?.email?.let { viewModel.updateEmails(it) }
        profile?.phone?.let {
            // Phone numbers are updated only while the fragment still has a context.
            if (context != null) {
                viewModel.updatePhoneNumbers(it)
            }
        }
    }

    /**
     * Copies the argument values describing the shown contact into the view model.
     */
    private fun getOtherUsersProfile() {
        val localContactId = arguments?.getLong("localContactId")
        val avatar = arguments?.getString("avatar")
        var displayName = arguments?.getString("displayName")
        val jobTitle = arguments?.getString("jobTitle")
        val companyName = arguments?.getString("companyName")
        val extension = arguments?.getString("extension")
        val phoneNumbers = arguments?.getString("phoneNumbers")
        val emails = arguments?.getString("emails")

        val isPhonebookContact = arguments?.getBoolean("isPhonebookContact")
        val isLocalContact = arguments?.getBoolean("isLocalContact")
        val isRosterUser = arguments?.getBoolean("isRosterUser")
        val isFavourite = arguments?.getBoolean("isFavourite")
        val remoteId = arguments?.getString("remoteId")
        val recentName = arguments?.getString("recentName")
        val recentNumber = arguments?.getString("recentNumber")
        val rosterUserIdentity = arguments?.getString("rosterUserIdentity")
        viewModel.localContactId = localContactId
        viewModel.updateJobTitle(jobTitle)
        // Only the first character is title-cased: "john smith" becomes "John smith".
        displayName = displayName?.replaceFirstChar { it.titlecase() }
        viewModel.updateDisplayName(displayName)
        viewModel.updateExtension(extension)
        viewModel.isPhonebookContact = isPhonebookContact
        viewModel.isUserLocalContact = isLocalContact
        viewModel.isRosterUser = isRosterUser
        viewModel.remoteId = remoteId
        viewModel.recentName = recentName
        viewModel.recentNumber = recentNumber
        viewModel.rosterUserIdentity = rosterUserIdentity
        viewModel.updateAvatar(avatar)
        // A missing company name is shown as an empty string, not null.
        viewModel.companyName.value = companyName ?: ""
        // Left unchanged only when arguments is null; a missing key reads as false.
        isFavourite?.let { viewModel.isFavourite.value = it }

        if (phoneNumbers?.isNotEmpty() == true) {
            // Phonebook contacts get their list built with a Context while attached; other
            // contacts get a plain update when a context exists.
            if (isPhonebookContact == true && isAdded) {
                val context = requireContext()
                viewModel.createAndUpdatePhoneNumbersList(phoneNumbers, context)
            } else {
                if (context != null) {
                    viewModel.updatePhoneNumbers(phoneNumbers)
                }
            }
        }

        if (emails != null) {
            // Local and phonebook contacts get emails labelled with the localized "email" string;
            // getString needs the fragment to be attached.
            if (isLocalContact == true || isPhonebookContact == true) {
                val emailText = getString(R.string.email)
                viewModel.createAndUpdateEmailsList(emails, emailText)
            } else {
                viewModel.updateEmails(emails)
            }
        }
    }

    /**
     * Reuses an existing client, so repeated calls do not create extra clients, although each call
     * subscribes and registers it again.
     */
    private fun initPhonebook() {
        if (phonebookClient == null) {
            phonebookClient = PhonebookGroupedClient()
        }
        phonebookClient?.let { client ->
            client.subscribe(insertPhonebookCallback)
            client.subscribe(deletePhonebookCallback)
            grid.phonebookManager.registerClient(client)
        }
    }

    override fun onUpdateOverrides() {
        // Guards against a reach callback arriving before grid has been assigned.
        try {
            viewModel.setSelectedCallerID(grid.reachManager.overrides)
        } catch (e: UninitializedPropertyAccessException) {
            Log.d(tag, "UninitializedPropertyAccessException -> grid is not initialized")
        }
    }

    /**
     * Does nothing if the activity has no chat manager; otherwise it asks the manager to create a
     * direct chat with userId.
     */
    private fun createDirectChat(userId: String) {
        val chatManager = (this.activity as ColigoMainActivity).grid.chatManager
        chatManager?.let { manager ->
            manager.createChat(
                CHAT_TYPE.DIRECT,
                userId,
                object : CreateRoomChatCallback {
                    override fun onChatCreate( chatId: String?) {
                        activity?.let { activity ->
                            if (chatId != null) {
                                val intent: Intent = Intent(
                                    activity,
                                    ColigoMessagesActivity::class.java
                                )
                                val extras = Bundle()
                                extras.putString("chat_id", chatId)
                                intent.putExtras(extras)
                                startActivity(intent)
                            } else {
                                // Toasts are posted with runOnUiThread, so they still show when
                                // the callback arrives on another thread.
                                activity.runOnUiThread { Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show() }
                            }
                        }
                    }

                    override fun onChatCreatedError(error: GridError?) {
                        // A detached fragment has no activity, so the error toast is silently
                        // dropped.
                        activity?.let { activity ->
                            activity.runOnUiThread{
                                Toast.makeText(activity, error?.errorMessage, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            )
        }
    }

    override fun onStatusAdded(chatId: String?) {}
    override fun onStatusStart(userId: String?) {}
    override fun onStatusStop() {}
    override fun onStatusDeleted(userId: String?) {}
    override fun onDeviceAndForwardOverrides() {}

    companion object {
        private val TAG = ColigoContactDetailsFragment::class.java.simpleName
    }
}
