/*
 * Shows the Swyx profile screen as Compose content inside a fragment layout and keeps its data in
 * step with network availability. All view models are shared at activity scope, so profile, caller
 * ID, forwarding and contact list state outlive this fragment. Once the view exists, a coroutine
 * tied to the view lifecycle watches the network status and decides each time whether to reload
 * stored data or fetch a fresh profile from the server. onStart marks the profile section as
 * current and resets edit mode.
 */
package com.ixlalio.umc.swyx.fragment

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.swyx.SwyxUserProfileManager
import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.screens.SwyxProfileContentFragment
import com.ixlalio.umc.swyx.viewmodel.SwyxCallerIDViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxForwardingViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxProfileViewModel
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel
import com.ixlalio.umca.App
import kotlinx.coroutines.launch
import network.NetworkViewModel

class SwyxProfileFragment :
    Fragment(R.layout.fragment_compose_view) {
    private val viewModel: SwyxProfileViewModel by activityViewModels()
    private val networkViewModel: NetworkViewModel by activityViewModels()
    private val callerIDViewModel: SwyxCallerIDViewModel by activityViewModels()
    private val forwardingViewModel: SwyxForwardingViewModel by activityViewModels()
    private val contactListViewModel: SwyxContactListViewModel by activityViewModels()
    private val bottomNavigationViewModel: BottomNavigationViewModel by activityViewModels()
    /**
     * Null until onViewCreated, and stays null if the fragment has no activity at that moment.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Starts true, so the first online status reads stored data instead of the server; only a
     * false-to-true change can trigger a fetch. Kept on the fragment, so it persists when the view
     * is re-created.
     */
    private var lastNetworkState = true

    companion object {
        private const val TAG = "SwyxProfileFragment"
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        prefs = activity?.getSharedPreferences("com.ixlalio.umca", MODE_PRIVATE)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            val navController = findNavController()
            SwyxProfileContentFragment(
                viewModel,
                contactListViewModel,
                callerIDViewModel,
                networkViewModel,
                navController,
                viewModel,
                forwardingViewModel,
                prefs,
            )
        }
        observeNetworkStateFlow()
    }

    override fun onStart() {
        super.onStart()
        // The cast below requires the host to be SwyxMainActivity; any other host throws
        // ClassCastException.
        bottomNavigationViewModel.updateCurrentSection(
            BottomNavigationViewModel.Section.PROFILE
        )
        (activity as SwyxMainActivity).showBottomNavigation()
        // Cleared on each start, so the screen opens in view mode even if a prior visit left edit
        // mode on.
        viewModel.isEditMode = false
    }

    private fun observeNetworkStateFlow() {
        // Scoped to the view lifecycle, so collection stops when the view is destroyed and
        // restarts with the next onViewCreated.
        viewLifecycleOwner.lifecycleScope.launch {
            networkViewModel.networkStatus.collect { networkState ->
                // Fetch from the server only when the network has just come back; otherwise use stored data
                if (!networkState || lastNetworkState || (SwyxLoginManager.getConnectorType() == SwyxConnectorType.UNKNOWN)) {
                    // Example: statuses true, false, true give stored, stored, then a server
                    // fetch, unless the connector type is UNKNOWN.
                    callerIDViewModel.loadSavedCallerId()
                    viewModel.getProfileFromDB()
                } else {
                    // collect suspends here until the profile flow completes, so lastNetworkState
                    // is updated and the next network status is handled only afterwards.
                    SwyxUserProfileManager
                        .getUserProfile(App.appContext)
                        .collect { swyxUserProfileDTO ->
                            callerIDViewModel.load(swyxUserProfileDTO)
                            viewModel.fetchProfile(
                                swyxUserProfileDTO
                            )
                            forwardingViewModel.getForwardingConfiguration()
                        }
                }
                lastNetworkState = networkState
            }
        }
    }
}
