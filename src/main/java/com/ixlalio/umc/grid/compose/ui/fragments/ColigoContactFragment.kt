/*
 * Shows the contacts screen as Compose content inside the fragment layout and keeps the shared
 * ContactListViewModel in sync with the grid's roster, phonebook, profile and connection state. In
 * onStart it subscribes the connection and profile listeners and registers grouped roster and
 * phonebook clients with their callbacks. In onStop it unsubscribes all of them, unregisters the
 * clients and drops them, so grid events reach the view model only while the fragment is started.
 * Data callbacks post their view-model updates to the main thread and only while the fragment is
 * attached. The host activity must be ColigoMainActivity, because every lifecycle method casts to
 * it.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.ConnectionManager
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.chatroom.CHAT_TYPE
import com.galvevik.vera.grid.chatroom.CreateRoomChatCallback
import com.galvevik.vera.grid.data.DataClientDeleteCallback
import com.galvevik.vera.grid.data.DataClientInsertCallback
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.data.DataClientUpdateCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.PhonebookGroup
import com.galvevik.vera.grid.phonebook.clients.Phonebook
import com.galvevik.vera.grid.phonebook.clients.PhonebookEntityCallback
import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import com.galvevik.vera.grid.phonebook.clients.PhonebookGroupedClient
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.profile.ProfileUpdateListener
import com.galvevik.vera.grid.roster.RosterGroup
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.Roster
import com.galvevik.vera.grid.roster.clients.RosterEntityCallback
import com.galvevik.vera.grid.roster.clients.RosterGrouped
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMessagesActivity
import com.ixlalio.umc.grid.compose.ui.screens.contacts.FragmentContactsContent
import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel
import com.ixlalio.umc.utils.NetworkState
import network.NetworkViewModel

class ColigoContactFragment : Fragment(R.layout.fragment_contacts_coligo) {


    /**
     * Assigned in onCreate from the host activity, so it must not be read before onCreate runs.
     */
    private lateinit var grid: Grid

    /**
     * Scoped to the activity, so the contact list state is shared with other fragments of the same
     * activity and outlives this fragment's view.
     */
    private val viewModel: ContactListViewModel by activityViewModels()

    /**
     * Scoped to this fragment alone, unlike the two activity-scoped view models.
     */
    private val networkViewModel: NetworkViewModel by viewModels()
    
    private val bottomNavigationViewModel: BottomNavigationViewModel by activityViewModels()

    /**
     * Non-null only between onStart and onStop. In the smart mobile flavor rosterClient stays
     * null, because initRoster is never called there.
     */
    private var phonebookClient: PhonebookGroupedClient? = null
    private var rosterClient: RosterGroupedClient? = null

    /**
     * On insert, the callback re-reads the whole grouped phonebook from the client and replaces
     * the view model's copy, rather than applying just the inserted item. The isAdded and activity
     * checks keep requireActivity from throwing when the fragment is detached. The cast to
     * PhonebookGrouped relies on the grouped client returning that type.
     */
    private val insertPhonebookCallback =
        DataClientInsertCallback {
            if (phonebookClient != null) {
                val phonebook: Phonebook? = phonebookClient!!.get()
                if (phonebook != null && isAdded && activity != null)
                    requireActivity().runOnUiThread {
                        viewModel.setPhonebookGrouped(phonebook as PhonebookGrouped)
                    }
            }
        }

    /**
     * Update events are only logged. Only inserts, deletes and item updates reach the view model.
     */
    private val updatePhonebookCallback =
        DataClientUpdateCallback {
            Log.i(TAG, "Phonebook onUpdate - skip")
        }

    /**
     * Handled the same way as insert: a full snapshot of the grouped phonebook replaces the view
     * model's copy.
     */
    private val deletePhonebookCallback =
        DataClientDeleteCallback {
            if (phonebookClient != null) {
                val phonebook: Phonebook? = phonebookClient!!.get()
                if (phonebook != null && isAdded && activity != null)
                    requireActivity().runOnUiThread {
                        viewModel.setPhonebookGrouped(phonebook as PhonebookGrouped)
                    }
            }
        }

    /**
     * Unlike insert and delete, only the changed instances are passed on, and the view model
     * merges them into its list.
     */
    private val itemsUpdatePhonebookCallback =
        DataClientItemsUpdateCallback { instances ->
            Log.d(TAG, "onUpdate() called with: instances = [$instances]")
            if (isAdded && activity != null)
                requireActivity().runOnUiThread {
                    viewModel.updatePhonebookUsers(instances)
                }
        }

    /**
     * Per-entity add and remove events are only logged. List contents reach the UI through the
     * data callbacks above.
     */
    private val entityPhonebookCallback: PhonebookEntityCallback =
        object : PhonebookEntityCallback {
            override fun onContactAdd(contact: PhonebookContact) {
                Log.d(TAG, "onContactAdd() called with: contact = [$contact]")
            }

            override fun onContactAdd(group: PhonebookGroup, contact: PhonebookContact, position: Int) {
                Log.d(TAG, "onContactAdd() called with: group = [$group], contact = [$contact], position = [$position]")
            }

            override fun onContactRemove(contact: PhonebookContact) {
                Log.d(TAG, "onUserRemove() called with: contact = [$contact]")
            }

            override fun onContactRemove(group: PhonebookGroup, contact: PhonebookContact, position: Int) {
                Log.d(TAG, "onContactRemove() called with: group = [$group], contact = [$contact], position = [$position]")
            }

            override fun onGroupAdd(group: PhonebookGroup) {
                Log.i(TAG, "Roster onGroupAdd")
            }

            override fun onGroupRemove(group: PhonebookGroup, position: Int) {
                Log.i(TAG, "Roster onGroupRemove")
            }
        }

    /**
     * Mirrors the phonebook insert callback: on insert, the full grouped roster snapshot replaces
     * the view model's copy, provided the client returns one and the fragment is attached.
     */
    private val insertRosterCallback =
        DataClientInsertCallback {
            if (rosterClient != null) {
                val roster: Roster? = rosterClient!!.get()
                if (roster != null) {
                    Log.i(TAG, "Roster onUpdate - setRoster")
                    if (isAdded && activity != null)
                        requireActivity().runOnUiThread {
                            viewModel.setRosterGrouped(roster as RosterGrouped)
                        }
                }
            }
        }

    /**
     * Roster update events are only logged, as for the phonebook.
     */
    private val updateRosterCallback =
        DataClientUpdateCallback {
            Log.i(TAG, "Roster onUpdate - skip")
        }

    /**
     * A delete also pushes the full grouped roster snapshot, exactly as an insert does.
     */
    private val deleteRosterCallback =
        DataClientDeleteCallback {
            if (rosterClient != null) {
                val roster: Roster? = rosterClient!!.get()
                if (roster != null && isAdded && activity != null)
                    requireActivity().runOnUiThread {
                        viewModel.setRosterGrouped(roster as RosterGrouped)
                    }
            }
        }

    /**
     * Passes only the changed roster instances to the view model, posted to the main thread.
     */
    private val itemsUpdateRosterCallback =
        DataClientItemsUpdateCallback { instances ->
            Log.d(TAG, "onUpdate() called with: instances = [$instances]")
            if (isAdded && activity != null)
                requireActivity().runOnUiThread {
                    viewModel.updateRosterUsers(instances)
                }
        }

    /**
     * Every roster entity event, including non-user extensions, is only logged.
     */
    private val entityRosterCallback: RosterEntityCallback =
        object : RosterEntityCallback {
            override fun onUserAdd(user: RosterUser) {
                Log.d(TAG, "onUserAdd() called with: user = [$user]")
            }

            override fun onUserAdd(group: RosterGroup, user: RosterUser, position: Int) {
                Log.d(TAG, "onUserAdd() called with: group = [$group], user = [$user], position = [$position]")
            }

            override fun onUserRemove(user: RosterUser) {
                Log.d(TAG, "onUserRemove() called with: user = [$user]")
            }

            override fun onUserRemove(group: RosterGroup, user: RosterUser, position: Int) {
                Log.d(TAG, "onUserRemove() called with: group = [$group], user = [$user], position = [$position]")
            }

            override fun onGroupAdd(group: RosterGroup) {
                Log.i(TAG, "Roster onGroupAdd")
            }

            override fun onGroupRemove(group: RosterGroup, position: Int) {
                Log.i(TAG, "Roster onGroupRemove")
            }

            override fun onNonUserExtensionAdd(nonUserExtension: RosterNonUserExtension) {
                Log.i(TAG, "Roster onNonUserExtensionAdd")
            }

            override fun onNonUserExtensionRemove(nonUserExtension: RosterNonUserExtension, position: Int) {
                Log.i(TAG, "Roster onNonUserExtensionRemove")
            }
        }

    /**
     * When a profile arrives, the view model opens the actions menu for that roster user. Errors
     * are only logged, so a failed lookup shows nothing. This call is not posted to the main
     * thread, unlike the data callbacks.
     */
    private val profileUpdateListener: ProfileUpdateListener =
        object : ProfileUpdateListener {
            override fun onProfileReceived(profile: Profile) {
                Log.i(TAG, "onProfileReceived")
                viewModel.showActionsMenuForRosterUser(profile)
            }

            override fun onProfileSet() {
                Log.i(TAG, "onProfileSet")
            }

            override fun onProfileReceiveError(error: GridError) {
                Log.i(TAG, "onProfileReceiveError")
            }

            override fun onProfileSetError(error: GridError) {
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
     * Maps connection events onto NetworkState for the UI. An error is shown as a connection
     * timeout. The values are assigned directly, without a main-thread hop.
     */
    private val authListener = object : AuthListener {
        override fun onConnected() {
            Log.i(TAG, "authListener onConnected")
            viewModel.networkState.value = NetworkState.NETWORK_CONNECTED
        }

        override fun onConnecting() {
            Log.i(ColigoChatFragment.TAG, "authListener onConnecting")
            viewModel.networkState.value = NetworkState.NETWORK_CONNECTING
        }

        override fun onDisconnected() {
            Log.i(ColigoChatFragment.TAG, "authListener onDisconnected")
            viewModel.networkState.value = NetworkState.NETWORK_NO_CONNECTION
        }

        override fun onError(error: GridError?) {
            Log.i(ColigoChatFragment.TAG, "authListener onError")
            viewModel.networkState.value = NetworkState.NETWORK_CONNECTION_TIMEOUT
        }
    }
    /**
     * Builds the Compose screen and wires its two actions: sending a message opens a direct chat,
     * and the Shomi action asks the host activity to show its sheet.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            // Runs inside the composable content, so the badge is recalculated on each composition
            // of this root, not once per view creation.
            calculateUnreadMessagesBadge()
            FragmentContactsContent(
                navController = findNavController(),
                viewModel = viewModel,
                networkViewModel = networkViewModel,
                onSendMessage = { userId ->
                    if (isAdded) {
                        // The isAdded guard matters because createDirectChat casts the activity
                        // without a null check.
                        createDirectChat(userId)
                    }
                },
                onShomiClicked = {
                    (activity as? ColigoMainActivity)?.showShomiSheet()
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // ColigoMainActivity.
        grid = (activity as ColigoMainActivity).grid
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "${PhoneControls.getInstance().mapLocalCallsSize} ")
        // In the smart mobile flavor the screen leaves itself when there are no local GSM calls
        // (size 0 means navigateUp). The rest of onResume still runs afterwards.
        if (FlavorHelper.isSmartMobileApp() && PhoneControls.getInstance().mapLocalGSMCallsSize == 0) {
            findNavController().navigateUp()
        }
        // checkSources runs only while a context is available. Filtering and the chip version bump
        // below run unconditionally.
        if (context != null) {
            viewModel.checkSources()
        }
        viewModel.filterUsers()
        // Bumping the version makes the source chips refresh after the sources are rechecked.
        viewModel.bumpSourcesChipsVersion()
        
        // Setup bottom navigation for contact fragment
        bottomNavigationViewModel.updateCurrentSection(BottomNavigationViewModel.Section.CONTACTS)
        
        (activity as ColigoMainActivity).subscribeChatCallbacks()


        // Refreshes the badge on each resume, in addition to the recalculation inside composition.
        calculateUnreadMessagesBadge()
        // Caches the pinned state in a plain property so the UI reads it without recomputing.
        viewModel.shomiPinned = viewModel.isShomiPinned()
    }


    /**
     * Subscribes to grid events for the started period. Everything subscribed here is released in
     * onStop.
     */
    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).apply {
            // The smart mobile flavor hides the bottom navigation; every other flavor shows it.
            if (!FlavorHelper.isSmartMobileApp())
                showBottomNavigation()
            else hideBottomNavigation()
            loadSavedRosterContacts()
        }
        // The listener is subscribed before the current state is read below, so later transitions
        // are delivered and the initial value is seeded immediately.
        grid.connectionManager.subscribe(authListener)
        grid.profileManager.subscribe(profileUpdateListener)
        // The roster is loaded only outside the smart mobile flavor. The phonebook is always
        // loaded.
        if (!FlavorHelper.isSmartMobileApp())
            initRoster()
        initPhonebook()

        val state = grid.connectionManager.connectionState
        // Seeds the network state from the current connection state. For example, CONNECTING maps
        // to NETWORK_CONNECTING, while ERROR and any unlisted state both map to
        // NETWORK_CONNECTION_TIMEOUT.
        viewModel.networkState.value = when (state) {
            ConnectionManager.ConnState.CONNECTED -> {
                NetworkState.NETWORK_CONNECTED

            }

            ConnectionManager.ConnState.CONNECTING -> {
                NetworkState.NETWORK_CONNECTING

            }

            ConnectionManager.ConnState.DISCONNECTED -> {
                NetworkState.NETWORK_NO_CONNECTION

            }

            ConnectionManager.ConnState.ERROR -> {
                NetworkState.NETWORK_CONNECTION_TIMEOUT

            }
            else -> {
                NetworkState.NETWORK_CONNECTION_TIMEOUT

            }
        }
    }

    /**
     * Reverses onStart. Each callback is unsubscribed before its client is unregistered from its
     * manager, and each client is then set to null so the next onStart builds a fresh one.
     */
    override fun onStop() {
        super.onStop()
        grid.connectionManager.unsubscribe(authListener)
        grid.profileManager.unsubscribe(profileUpdateListener)

        // Skipped when initRoster never ran, as in the smart mobile flavor.
        if (rosterClient != null) {
            rosterClient!!.unsubscribe(insertRosterCallback)
            rosterClient!!.unsubscribe(updateRosterCallback)
            rosterClient!!.unsubscribe(deleteRosterCallback)
            rosterClient!!.unsubscribe(itemsUpdateRosterCallback)
            rosterClient!!.unsubscribe(entityRosterCallback)
            grid.rosterManager.unregisterClient(rosterClient!!)
            rosterClient = null
        }
        if (phonebookClient != null) {
            phonebookClient!!.unsubscribe(insertPhonebookCallback)
            phonebookClient!!.unsubscribe(updatePhonebookCallback)
            phonebookClient!!.unsubscribe(deletePhonebookCallback)
            phonebookClient!!.unsubscribe(itemsUpdatePhonebookCallback)
            phonebookClient!!.unsubscribe(entityPhonebookCallback)
            grid.phonebookManager.unregisterClient(phonebookClient!!)
            phonebookClient = null
        }
    }

    /**
     * Pairs with subscribeChatCallbacks in onResume, so chat callbacks are active only while the
     * fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        (activity as ColigoMainActivity).unsubscribeChatCallbacks()
    }

    /**
     * Creates a client only when none exists; after onStop it is always null, so each start
     * normally gets a new client. Callbacks are subscribed before the client is registered with
     * the roster manager.
     */
    private fun initRoster() {
        if (rosterClient == null)
            rosterClient = RosterGroupedClient()
        rosterClient?.let {
            rosterClient!!.subscribe(insertRosterCallback)
            rosterClient!!.subscribe(updateRosterCallback)
            rosterClient!!.subscribe(deleteRosterCallback)
            rosterClient!!.subscribe(itemsUpdateRosterCallback)
            rosterClient!!.subscribe(entityRosterCallback)
            grid.rosterManager.registerClient(rosterClient!!)
        }
    }

    /**
     * Same sequence as initRoster, against the phonebook manager: subscribe all five callbacks,
     * then register the client.
     */
    private fun initPhonebook() {
        if (phonebookClient == null)
            phonebookClient = PhonebookGroupedClient()
        phonebookClient?.let {
            phonebookClient!!.subscribe(insertPhonebookCallback)
            phonebookClient!!.subscribe(updatePhonebookCallback)
            phonebookClient!!.subscribe(deletePhonebookCallback)
            phonebookClient!!.subscribe(itemsUpdatePhonebookCallback)
            phonebookClient!!.subscribe(entityPhonebookCallback)
            grid.phonebookManager.registerClient(phonebookClient!!)
        }
    }

    /**
     * Does nothing when the fragment is detached. When attached, the activity must be
     * ColigoMainActivity, otherwise the cast or the !! throws.
     */
    private fun calculateUnreadMessagesBadge() {
        if (isAdded) {
            val parentActivity = activity as ColigoMainActivity?
            parentActivity!!.calculateChatUnreadBadge()
        }
    }

    /**
     * Asks the grid's chat manager for a direct chat with userId; if chatManager is null, nothing
     * happens. Results come back through the callback, which switches to the UI thread and is
     * skipped if the fragment no longer has an activity.
     */
    private fun createDirectChat(userId: String) {
        val chatManager = (activity as ColigoMainActivity).grid.chatManager
        chatManager?.createChat(
            CHAT_TYPE.DIRECT,
            userId,
            object : CreateRoomChatCallback {
                override fun onChatCreate(chatId: String?) {
                    activity?.let { parentActivity ->
                        parentActivity.runOnUiThread {
                        // On success, opens ColigoMessagesActivity with the new id under the
                        // "chat_id" extra. A null id shows a generic error toast instead.
                        if (chatId != null) {
                            val intent = Intent(parentActivity, ColigoMessagesActivity::class.java)
                            val bundle = Bundle()
                            bundle.putString("chat_id", chatId)
                            intent.putExtras(bundle)
                            startActivity(intent)
                        } else {
                            Toast.makeText(parentActivity, "Error", Toast.LENGTH_SHORT).show()
                        }
                        }
                    }
                }

                override fun onChatCreatedError(error: GridError?) {
                    activity?.let { parentActivity ->
                        parentActivity.runOnUiThread {
                            // The toast text is the grid error's message, which may be null when
                            // the error itself is null.
                            Toast.makeText(parentActivity, error?.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        )

    }

    companion object {
        /**
         * The class's simple name is used as the log tag. Kotlin types it as a nullable String.
         */
        val TAG = ColigoContactFragment::class.simpleName
    }

}
