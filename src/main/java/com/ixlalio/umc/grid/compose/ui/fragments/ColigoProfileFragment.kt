/*
 * Hosts the Compose profile screen and connects it to the Grid services taken from the host
 * activity. Listeners turn connection, profile, avatar and alerter device list events into updates
 * on activity-scoped view models. onStart and onResume read reach, call and connection state on
 * the IO dispatcher, then pass it to action objects on the main thread. The Compose content gets
 * the view models plus callbacks that change the reach manager's override settings. grid must be
 * set in onCreate before any lifecycle callback uses it, and the host must be ColigoMainActivity
 * or the casts throw.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.DeviceListListener
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.avatar.AvatarUpdateListener
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.model.alerter.AlerterDevice
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.profile.ProfileUpdateListener
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.screens.profile.ProfileContentFragment
import com.ixlalio.umc.grid.compose.viewmodel.ColigoSheetOverlayViewModel
import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel
import com.ixlalio.umc.grid.compose.viewmodel.DataViewModel
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel
import com.ixlalio.umc.utils.NetworkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.NetworkViewModel

/**
 * A simple [Fragment] subclass hosting the Compose profile content.
 */
class ColigoProfileFragment : Fragment(R.layout.fragment_profile_coligo), AvatarUpdateListener,
    DeviceListListener {

    /**
     * Set in onCreate from the host activity; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var grid: Grid

    /**
     * Activity-scoped, so its state is shared with other fragments of the same activity and
     * survives this fragment being recreated; internal so other code in the module can reach it.
     */
    internal val viewModel: MyProfileViewModel by activityViewModels()
    private val contactListViewModel: ContactListViewModel by activityViewModels()
    private val bottomNavigationViewModel: BottomNavigationViewModel by activityViewModels()
    private val dataViewModel: DataViewModel by activityViewModels()

    private val sheetOverlayViewModel: ColigoSheetOverlayViewModel by activityViewModels()
    /**
     * Unlike the other view models this one is scoped to the fragment, so each fragment instance
     * gets its own.
     */
    private val networkViewModel: NetworkViewModel by viewModels<NetworkViewModel>()

    companion object {
        private const val TAG = "ColigoProfileFragment"
    }

    /**
     * Maps each connection event to one NetworkState on the profile view model, which the screen
     * can observe.
     */
    private val authListener = object : AuthListener {
        override fun onConnected() {
            Log.i(TAG, "authListener onConnected")
            viewModel.networkState.value = NetworkState.NETWORK_CONNECTED
        }

        override fun onConnecting() {
            Log.i(TAG, "authListener onConnecting")
            viewModel.networkState.value = NetworkState.NETWORK_CONNECTING
        }

        override fun onDisconnected() {
            Log.i(TAG, "authListener onDisconnected")
            viewModel.networkState.value = NetworkState.NETWORK_NO_CONNECTION
        }

        override fun onError(error: GridError) {
            Log.i(TAG, "authListener onError")
            // Every GridError, whatever its kind, is shown as a connection timeout.
            viewModel.networkState.value = NetworkState.NETWORK_CONNECTION_TIMEOUT
        }
    }

    /**
     * Only onProfileReceived and onProfileConnected do work; the other callbacks just log.
     */
    private val profileUpdateListener = object : ProfileUpdateListener {
        override fun onProfileReceived(profile: Profile) {
            Log.i(TAG, "onProfileReceived")

            // Moves the handling to the main thread inside the view's lifecycle scope, so the work
            // is cancelled when the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                // The trailing () calls the action object's invoke operator right after
                // constructing it.
                ProfileReceivedAction(this@ColigoProfileFragment, profile)()
            }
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
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                ProfileConnectedAction(this@ColigoProfileFragment)()
            }
        }

        override fun onProfileDisconnected() {
            Log.i(TAG, "onProfileDisconnected")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws ClassCastException if the host is not ColigoMainActivity; every later use of grid
        // depends on this assignment.
        grid = (activity as ColigoMainActivity).grid
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection runs until the view lifecycle scope is cancelled when the view is destroyed,
        // so it does not outlive the view.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.refreshTrigger.collect(OnViewCreatedCollector) }

        val composeView = view.findViewById<ComposeView>(R.id.compose_view)
        composeView.setContent {
            // Reads the app-private "MyPrefs" file each time this content composes; the same
            // preferences go to the presence action and to the screen.
            val sharedPreferences = requireContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            // The Unit key makes this run once when the content enters composition, not on every
            // recomposition.
            LaunchedEffect(Unit) {
                OnViewCreatedPresenceAction(this@ColigoProfileFragment, sharedPreferences)()
            }

            // Override changes are passed as function references, so the screen triggers them
            // without touching Grid or coroutines itself.
            ProfileContentFragment(
                grid = grid,
                navController = findNavController(),
                sharedPreferences = sharedPreferences,
                profileViewModel = viewModel,
                dataViewModel = dataViewModel,
                networkViewModel = networkViewModel,
                sheetOverlayViewModel = sheetOverlayViewModel,
                contactListViewModel = contactListViewModel,
                onEnableOverride = ::enableOverrideDevice,
                onDisableOverride = ::disableOverrideDevice,
                onDisableOverrideSettings = ::disableOverrideSettings,
                onUnsetReachStatusOverride = ::unsetReachStatusOverride,
                onShomifyClick = {
                    (activity as? ColigoMainActivity)?.showShomiSheet()
                },
            )
        }
    }

    /**
     * Adds the device to the collection from reachManager.devices on IO, then passes that
     * collection to the action on main; for example, with devices {a}, enabling "b" hands over a
     * collection holding a and b.
     */
    private fun enableOverrideDevice(device: String) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val overrideDevices = grid.reachManager.devices

            overrideDevices.add(device)

            withContext(Dispatchers.Main) {
                EnableOverrideDeviceAction(this@ColigoProfileFragment, overrideDevices)()
            }
        }
    }

    /**
     * Same flow as enableOverrideDevice but removes; removing a device that is not present leaves
     * the collection unchanged rather than failing.
     */
    private fun disableOverrideDevice(device: String) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val overrideDevices = grid.reachManager.devices

            overrideDevices.remove(device)

            withContext(Dispatchers.Main) {
                DisableOverrideDeviceAction(this@ColigoProfileFragment, overrideDevices)()
            }
        }
    }

    /** Clears the override devices on the reach manager **/
    private fun disableOverrideSettings() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Gets the reach manager through GridProvider with the fragment's context instead of
            // the grid field.
            val reachManager = GridProvider.INSTANCE.obtain(context).reachManager

            reachManager.unsetOverrideDevices()
        }
    }

    private fun unsetReachStatusOverride() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val reachManager = GridProvider.INSTANCE.obtain(context).reachManager

            reachManager.unsetReachStatusOverride()
        }
    }

    override fun onResume() {
        Log.i(TAG, "onResume()")
        super.onResume()

        // Edit mode off on every profile visit
        viewModel.setEditMode(false)
        // Marks the profile section as current in the bottom navigation on every return to this
        // screen.
        bottomNavigationViewModel.updateCurrentSection(BottomNavigationViewModel.Section.PROFILE)

        // Subscribe to connection, profile and alerter device list events
        grid.connectionManager.subscribe(authListener)
        // Profile and device list listeners live only from onResume to onPause; the avatar
        // listener lives from onStart to onStop.
        grid.profileManager.subscribe(profileUpdateListener)
        grid.alerterManager.addDeviceListListener(this)

        (activity as ColigoMainActivity).subscribeChatCallbacks()

        // getProfile runs off the main thread; its return value is not used here, and
        // OnResumeAction runs only after it returns.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            grid.profileManager.getProfile()
            withContext(Dispatchers.Main) {
                OnResumeAction(this@ColigoProfileFragment)()
            }
        }
    }

    /**
     * Undoes the subscriptions made in onResume, in the same set.
     */
    override fun onPause() {
        super.onPause()
        (activity as ColigoMainActivity).unsubscribeChatCallbacks()

        grid.connectionManager.unsubscribe(authListener)
        grid.profileManager.unsubscribe(profileUpdateListener)
        grid.alerterManager.removeDeviceListListener(this)
    }

    /**
     * The connection listener is subscribed here and again in onResume, and unsubscribed in both
     * onPause and onStop.
     */
    override fun onStart() {
        Log.i(TAG, "onStart()")
        super.onStart()
        (activity as ColigoMainActivity).showBottomNavigation()

        grid.connectionManager.subscribe(authListener)
        grid.avatarManager.subscribe(this)
        // Called on the main thread; no result is used here.
        grid.queueManager.getAllQueues()

        // Reads all values on IO first, then switches once, so OnStartAction gets one snapshot
        // instead of making several cross-thread reads.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val devicesList = grid.callManager.getDevicesList().values.toList()
            // toList copies the manager's collection, so later changes to it do not alter the list
            // handed to the action.
            val devices = grid.reachManager.devices.toList()
            // toMutableList gives the action its own editable copy of the statuses.
            val availableStatusToOverride = grid.reachManager.availableStatuses.toMutableList()

            val currentStatus = grid.reachManager.activeStatus
            val isManualOverride = grid.reachManager.reachStatusInformation.isManualOverride
            val statusOverrideExpireTime =
                grid.reachManager.reachStatusInformation.overrides.statusOverrideExpireTime
            val connectionState = grid.connectionManager.connectionState

            withContext(Dispatchers.Main) {
                OnStartAction(
                    this@ColigoProfileFragment,
                    devicesList,
                    devices,
                    availableStatusToOverride,
                    currentStatus,
                    isManualOverride,
                    statusOverrideExpireTime,
                    connectionState
                )()
            }
        }

    }

    /**
     * Mirrors onStart's connection and avatar subscriptions.
     */
    override fun onStop() {
        super.onStop()
        grid.connectionManager.unsubscribe(authListener)
        grid.avatarManager.unsubscribe(this)
    }

    /**
     * Stores the profile and its raw phone and email; a null profile clears both fields but calls
     * neither update method. A profile with an email and no phone calls updateEmails only.
     */
    internal fun getNumbersAndEmails(profile: Profile?) {
        viewModel.profileInstance = profile

        viewModel.phone = profile?.phone
        viewModel.email = profile?.email

        if (profile != null) {
            profile.email?.let { viewModel.updateEmails(it) }
        }
        if (profile != null) {
            profile.phone?.let { viewModel.updatePhoneNumbers(it) }
        }
    }

    /**
     * Each avatar callback, including onError, reloads the profile data from settings on the main
     * thread, so the screen shows whatever avatar state is stored.
     */
    override fun onAvatarDownloaded() {
        Log.i(TAG, "avatar - onAvatarDownloaded()")
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            viewModel.getProfileDataFromSettings(grid)
        }
    }

    override fun onAvatarUploaded() {
        Log.i(TAG, "avatar - onAvatarUploaded()")
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            viewModel.getProfileDataFromSettings(grid)
        }
    }

    override fun onAvatarDeleted() {
        Log.i(TAG, "avatar - onAvatarDeleted()")
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            viewModel.getProfileDataFromSettings(grid)
        }
    }

    override fun onError() {
        Log.i(TAG, "avatar - onError()")
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            viewModel.getProfileDataFromSettings(grid)
        }
    }

    /**
     * Replaces the override device list with the map's values; for {"x" to d1, "y" to d2} it ends
     * up holding d1 and d2, and a null map leaves it empty.
     */
    override fun deviceListChanged(deviceList: Map<String, AlerterDevice>?) {
        Log.i(TAG, "onDeviceListAvailable()")
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            viewModel.availableDeviceListOverride.clear()
            deviceList?.let { viewModel.availableDeviceListOverride.addAll(it.values) }
        }
    }
}
