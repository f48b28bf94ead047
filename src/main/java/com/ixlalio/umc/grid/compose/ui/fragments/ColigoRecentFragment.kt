/*
 * Hosts the recent calls screen as a Compose view inside a fragment and keeps its data sources
 * attached to the Grid only between onStart and onStop. onStart registers phonebook, call log and
 * roster clients, subscribes connection and profile listeners and starts a background task that
 * re-filters recents on RecentViewModel every 3 s. onStop unregisters the clients, unsubscribes
 * the listeners and shuts the task down. Connection events become NetworkState values on
 * RecentViewModel, and call log inserts trigger a serialized search refresh. Voicemail or
 * recording taps play a stored copy or fetch one through PortalRepository, and onResume and
 * onPause save and restore the speakerphone route on a host that must be a ColigoMainActivity.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.ConnectionManager
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.callhistory.CallLogHelper
import com.galvevik.vera.grid.callhistory.clients.CallLogSearchClient
import com.galvevik.vera.grid.data.DataClientInsertCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.phonebook.clients.PhonebookGroupedClient
import com.galvevik.vera.grid.portal.PortalRepository
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.profile.ProfileUpdateListener
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import com.ixlalio.umc.audio.AudioManagerProvider
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.screens.recents.FragmentRecentContent
import com.ixlalio.umc.grid.compose.viewmodel.DataViewModel
import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel
import com.ixlalio.umc.utils.NetworkState
import com.ixlalio.umc.utils.common.Logger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.NetworkViewModel

/**
 * Shows the recent calls screen and keeps the recents list refreshed while the fragment is started.
 */
class ColigoRecentFragment : Fragment(R.layout.fragment_recent_coligo) {
    /**
     * Obtained through activityViewModels, so the same instance belongs to the host activity and
     * outlives this fragment being recreated.
     */
    internal val recentViewModel: RecentViewModel by activityViewModels()

    internal val dataViewModel: DataViewModel by activityViewModels()

    internal val mediaViewModel: MediaPlayerViewModel by activityViewModels()
    internal val bottomNavigationViewModel: BottomNavigationViewModel by activityViewModels()
    /**
     * Scoped to this fragment alone, unlike the view models above, so each new fragment instance
     * gets its own.
     */
    private val networkViewModel: NetworkViewModel by viewModels()

    /**
     * Speakerphone state captured in onResume and restored in onPause, so the audio route on
     * leaving matches the one on arrival.
     */
    private var speakerState = false

    private val portalRepo = PortalRepository()

    /**
     * Non-null only from scheduleRecentsUpdate to shutdownRecentsUpdateScheduler, that is from
     * onStart to onStop.
     */
    private var scheduledExecutor: ScheduledExecutorService? = null

    companion object {
        val TAG: String = ColigoRecentFragment::class.java.simpleName
    }

    /**
     * Set in onCreate from the host activity; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var grid: Grid

    private var scheduledTask: ScheduledFuture<*>? = null

    /**
     * Created and registered in initCallLog, and set back to null in onStop after it is
     * unregistered.
     */
    internal var callLogSearchClient: CallLogSearchClient? = null
    private var phonebookClient: PhonebookGroupedClient? = null
    private var rosterGroupedClient: RosterGroupedClient? = null

    private var callLogHelper: CallLogHelper? = null

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // State is collected with the view's lifecycle, so collection pauses while the fragment is
        // below STARTED and each new emission recomposes the screen.
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            val uiState by dataViewModel.uiState.collectAsStateWithLifecycle()
            val shomiPerms by dataViewModel.shomiPermissionsFlow.collectAsStateWithLifecycle()
            // Taps on a voicemail or recording go to downloadVoicemail or downloadCallRecording
            // with the item id; the coins action uses a safe cast, so it does nothing if the host
            // is not a ColigoMainActivity.
            FragmentRecentContent(
                uiState = uiState,
                mediaViewModel = mediaViewModel,
                networkViewModel = networkViewModel,
                recentViewModel = recentViewModel,
                chatMessagesViewModel = dataViewModel,
                navController = findNavController(),
                playVoicemail = {
                    downloadVoicemail(it)
                },
                playRecording = {
                    downloadCallRecording(it)
                },
                shomiPermissions = shomiPerms,
                onCoinsClick = {
                    (activity as? ColigoMainActivity)?.showShomiSheet()
                },
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException unless the host is ColigoMainActivity; grid must be
        // set here because onStart and the listeners use it.
        grid = (activity as ColigoMainActivity).grid

        // Uses the fragment's own lifecycleScope because no view exists yet in onCreate; the work
        // runs on an IO thread.
        lifecycleScope.launch(Dispatchers.IO) {
            runOnCreateWork()
        }
    }

    override fun onResume() {
        super.onResume()
        // The IO launch switches straight back to Main, so resumeRecentsOnMain runs on the main
        // thread after onResume returns.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { resumeRecentsOnMain(this@ColigoRecentFragment) }
        }
        speakerState = AudioManagerProvider.isSpeakerphoneOn()
        (activity as ColigoMainActivity).subscribeChatCallbacks()
        // The badge calculation is posted rather than run inline; its isAdded check covers the
        // fragment being detached before it runs.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { calculateUnreadMessagesBadge() }
        // Clears missed call notifications and resets the call log counter each time the screen is
        // resumed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            com.ixlalio.umca.App
                .obtainNotificationHelper(com.ixlalio.umca.App.appContext)
                .cancelAllMissedCallNotifications()
            grid.callLogManager.resetCounter()
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).showBottomNavigation()
        // The listener is subscribed before the current state is read, and the when maps that
        // snapshot the same way authListener maps later events; any state other than the three
        // named ones becomes NETWORK_CONNECTION_TIMEOUT.
        grid.connectionManager.subscribe(authListener)
        (activity as ColigoMainActivity).loadSavedRosterContacts()
        recentViewModel.networkState.value =
            when (grid.connectionManager.connectionState) {
                ConnectionManager.ConnState.CONNECTED -> NetworkState.NETWORK_CONNECTED
                ConnectionManager.ConnState.CONNECTING -> NetworkState.NETWORK_CONNECTING
                ConnectionManager.ConnState.DISCONNECTED -> NetworkState.NETWORK_NO_CONNECTION
                else -> NetworkState.NETWORK_CONNECTION_TIMEOUT
            }
        // Clients are registered before the profile listener and the refresh schedule start, all
        // on the main thread; onStop unregisters all three clients.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            initPhonebook()
            initCallLog()
            initRosterGet()
            grid.profileManager.subscribe(profileUpdateListener)
            scheduleRecentsUpdate()
        }
    }

    override fun onStop() {
        super.onStop()
        shutdownRecentsUpdateScheduler()
        // The call log and phonebook references are cleared after unregistering, so the next
        // onStart creates fresh clients.
        callLogSearchClient?.let {
            it.unsubscribe(itemsSearchInsertCallback)
            grid.callLogManager.unregisterClient(it)
            callLogSearchClient = null
        }
        mediaViewModel.stop()
        phonebookClient?.let {
            grid.phonebookManager.unregisterClient(it)
            phonebookClient = null
        }
        // The roster reference is kept, but initRosterGet replaces it on the next onStart.
        rosterGroupedClient?.let {
            grid.rosterManager.unregisterClient(it)
        }
        grid.connectionManager.unsubscribe(authListener)
        grid.profileManager.unsubscribe(profileUpdateListener)
    }

    override fun onPause() {
        super.onPause()
        // Restores the route saved in onResume: speaker if it was on then, headset otherwise.
        if (speakerState) {
            AudioManagerProvider.switchToSpeakerphone()
        } else {
            AudioManagerProvider.switchToHeadSet()
        }
        (activity as ColigoMainActivity).unsubscribeChatCallbacks()
    }

    /**
     * A detached fragment counts as finishing, so requireActivity is only reached when an activity
     * exists.
     */
    private fun isActivityFinishing(): Boolean = if (activity == null) true else requireActivity().isFinishing

    // ─── Recents Update Scheduler ────────────────────────────────────────────

    // Re-filters the recents every 3 seconds, starting after a short delay.
    private fun scheduleRecentsUpdate() {
        // A new single-thread executor each start, so filterRecents runs off the main thread and a
        // run never overlaps the previous one.
        val executor = Executors.newScheduledThreadPool(1).also { scheduledExecutor = it }
        scheduledTask =
            executor.scheduleAtFixedRate(
                {
                    // Catches everything because a scheduleAtFixedRate task that throws is never
                    // run again; runs happen at 800 ms, 3800 ms, 6800 ms and so on after
                    // scheduling.
                    try {
                        recentViewModel.filterRecents()
                    } catch (e: Exception) {
                        Log.e(TAG, "Filter recents Error:" + e.message)
                    }
                },
                800L,
                3000L,
                TimeUnit.MILLISECONDS,
            )
    }

    private fun shutdownRecentsUpdateScheduler() {
        // cancel(true) interrupts a run in progress; both fields are nulled, so a second call, or
        // one before any schedule, does nothing.
        scheduledTask?.cancel(true)
        scheduledExecutor?.shutdown()
        scheduledExecutor = null
        scheduledTask = null
    }

    /**
     * Since onStop clears phonebookClient, each start normally builds a new client; registerClient
     * is called on every start either way.
     */
    private fun initPhonebook() {
        // Ensure we don't create multiple instances of the client
        if (phonebookClient == null) {
            phonebookClient = PhonebookGroupedClient()
        }

        phonebookClient?.let {
            grid.phonebookManager.registerClient(it)
        }
    }

    private fun initRosterGet() {
        // Always builds a new client, dropping the previous reference.
        rosterGroupedClient = RosterGroupedClient()
        grid.rosterManager.registerClient(rosterGroupedClient!!)
    }

    private fun calculateUnreadMessagesBadge() {
        // isAdded guards the activity cast, since this runs from a launched coroutine after
        // onResume.
        if (isAdded) {
            (activity as ColigoMainActivity).calculateChatUnreadBadge()
        }
    }

    private fun initCallLog() {
        // The insert callback is subscribed before the client is registered with the call log
        // manager.
        callLogSearchClient =
            CallLogSearchClient().also {
                it.subscribe(itemsSearchInsertCallback)
                grid.callLogManager.registerClient(it)
            }
        callLogHelper = CallLogHelper.getInstance()
        callLogHelper?.registerCallback(
            object : CallLogHelper.CallHistoryCallback {
                override fun onFullyInitialized() {
                    if (!isActivityFinishing() && activity != null) {
                    }
                }

                override fun onNewContact() {
                    if (!isActivityFinishing() && activity != null) {
                    }
                }
            },
        )
    }

    /**
     * The default context comes from requireContext at call time, which throws if the fragment is
     * detached. A stored copy is looked up on IO; if found it plays through mediaViewModel,
     * otherwise the portal download is enqueued with a callback given the same context and id. Any
     * throwable is logged, not rethrown.
     */
    private fun downloadCallRecording(
        id: String,
        context: Context = requireContext(),
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val recordingPath: String? = withContext(Dispatchers.IO) { findExistingRecordingUri(id, context) }
                if (recordingPath != null) {
                    mediaViewModel.loadAudioFromUrl(recordingPath)
                } else {
                    portalRepo
                        .downloadCallRecording(
                            id,
                        ).enqueue(downloadCallRecordingCallback(context, id))
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Logger.e("voicemail download error: $e")
            }
        }
    }

    /**
     * Same flow as downloadCallRecording, using the voicemail lookup, download and callback.
     */
    private fun downloadVoicemail(
        id: String,
        context: Context = requireContext(),
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val voicemailPath: String? = withContext(Dispatchers.IO) { findExistingVoicemailUri(id, context) }
                if (voicemailPath != null) {
                    mediaViewModel.loadAudioFromUrl(voicemailPath)
                } else {
                    portalRepo.downloadVoicemail(id).enqueue(downloadVoicemailCallback(context, id))
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Logger.e("voicemail download error: $e")
            }
        }
    }

    private val profileUpdateListener: ProfileUpdateListener =
        object : ProfileUpdateListener {
            override fun onProfileReceived(profile: Profile?) {
                Log.i(TAG, "onProfileReceived")
                // The profile is applied on the main thread within the view's scope; the listener
                // is subscribed only from onStart to onStop, while viewLifecycleOwner is
                // available.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    applyReceivedProfile(profile)
                }
            }

            // The remaining profile events are only logged.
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

    private val authListener =
        object : AuthListener {
            // Each connection event overwrites networkState, so the latest event replaces the
            // snapshot taken in onStart.
            override fun onConnected() {
                Log.i(TAG, "authListener onConnected")
                recentViewModel.networkState.value = NetworkState.NETWORK_CONNECTED
            }

            override fun onConnecting() {
                Log.i(TAG, "authListener onConnecting")
                recentViewModel.networkState.value = NetworkState.NETWORK_CONNECTING
            }

            override fun onDisconnected() {
                Log.i(TAG, "authListener onDisconnected")
                recentViewModel.networkState.value = NetworkState.NETWORK_NO_CONNECTION
            }

            override fun onError(error: GridError?) {
                Log.i(TAG, "authListener onError")
                // Any error is shown as a connection timeout.
                recentViewModel.networkState.value = NetworkState.NETWORK_CONNECTION_TIMEOUT
            }
        }

    // Refreshes the search results on new call log items, only while the view exists.
    private val itemsSearchInsertCallback =
        DataClientInsertCallback {
            // Nothing happens if the fragment has no activity at that moment.
            activity?.runOnUiThread {
                // viewLifecycleOwner throws when there is no view, so this check must come first,
                // on the UI thread where the view is created and destroyed.
                if (view == null) return@runOnUiThread
                // searchRefreshDispatcher is declared below but is set during construction, before
                // onStart registers this callback, so it is initialized here. Each insert launches
                // one refresh, queued behind any refresh already running.
                viewLifecycleOwner.lifecycleScope.launch(searchRefreshDispatcher) { refreshItemsSearch() }
            }
        }

    // One refresh at a time, so an earlier insert's results never come after a later one's.
    private val searchRefreshDispatcher = Dispatchers.IO.limitedParallelism(1)
}
