/*
 * Shows the Swyx contact list in a Compose view and keeps employee, company and favourite data
 * current. Each refresh takes one of two paths: if the network status is true and the login
 * connector type is not UNKNOWN, it fetches and caches remote data; otherwise it reloads employee
 * and company contacts from the database. Refreshes run on every resume, every four seconds
 * between onStart and onStop, and when the observed network status changes from false to true.
 */
package com.ixlalio.umc.swyx.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.screens.SwyxFragmentContactsContent
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxFavoriteViewModel
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel
import com.ixlalio.umca.App
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import network.NetworkViewModel

class SwyxContactFragment : Fragment(R.layout.fragment_compose_view) {
    companion object {
        val TAG: String = SwyxContactFragment::class.java.simpleName
    }

    private val viewModel: SwyxContactListViewModel by activityViewModels()
    private val networkViewModel: NetworkViewModel by activityViewModels()
    private val favoritesViewModel: SwyxFavoriteViewModel by activityViewModels()
    private val bottomNavigationViewModel: BottomNavigationViewModel by activityViewModels()


    /**
     * Both are created in onStart and cleared in onStop, so a stopped fragment holds no live
     * executor and each start builds a new one.
     */
    private var scheduledExecutor: ScheduledExecutorService? = null
    private var scheduledTask: ScheduledFuture<*>? = null
    /**
     * Starting at true means a first emitted value of true does not count as a reconnect, so only
     * a false-to-true change triggers a remote fetch.
     */
    private var lastNetworkState: Boolean = true

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
        context?.let {
            viewModel.checkSources(it)
        }
        if (activity is SwyxMainActivity) {
            (activity as SwyxMainActivity).checkLocalContacts()
        }
        // For example, if the network is up but the connector is still UNKNOWN, this takes the
        // database branch.
        if (networkViewModel.networkStatus.value == true && SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN) {
            Log.d(TAG, "Fetch contacts data")
            viewModel.fetchAndCacheEmployeeContactsList()
            viewModel.fetchAndCacheCompanyContacts()
            favoritesViewModel.fetchFavourites()
        } else {
            viewModel.fetchEmployeeContactsFromDatabase()
            viewModel.fetchCompanyContactFromDatabase()
            Log.d(TAG, "Network state ${networkViewModel.networkStatus.value}, connection state ${SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN}")
            Log.d(TAG, "Not connected yet")
        }
        bottomNavigationViewModel.updateCurrentSection(BottomNavigationViewModel.Section.CONTACTS)
    }

    override fun onStart() {
        super.onStart()
        (activity as SwyxMainActivity).showBottomNavigation()
        // Paired with shutdownContactsUpdateScheduler in onStop, so polling runs only while the
        // fragment is started.
        scheduleContactsUpdate()
    }

    override fun onStop() {
        super.onStop()
        shutdownContactsUpdateScheduler()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val composeView = view.findViewById<ComposeView>(R.id.compose_view)

        composeView.setContent {
            SwyxFragmentContactsContent(
                networkViewModel = networkViewModel,
                navController = findNavController(),
                swyxContactListViewModel = viewModel,
                favoritesViewModel = favoritesViewModel
            ) {
            }
        }
        // Collection is tied to the view lifecycle, so it ends when the view is destroyed and
        // starts again with a new view.
        observeNetworkStateFlow()
    }

    private fun scheduleContactsUpdate() {
        scheduledExecutor = Executors.newScheduledThreadPool(1)
        // With an initial delay of 0 and a period of 4 seconds, the first run is immediate and
        // then one runs every 4 seconds. With one thread, a slow run delays the next instead of
        // overlapping it.
        scheduledTask = scheduledExecutor?.scheduleAtFixedRate(
            {
                // The catch keeps the task repeating, because a ScheduledExecutorService stops
                // scheduling a fixed-rate task once one of its runs throws.
                try {
                    // Unlike onResume, polling also requires App.isAppInForeground; while the app
                    // is in the background, each tick reads from the database instead.
                    if (networkViewModel.networkStatus.value == true && SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN &&
                        App.isAppInForeground
                    ) {
                        viewModel.fetchAndCacheEmployeeContactsList()
                        viewModel.fetchAndCacheCompanyContacts()
                        favoritesViewModel.fetchFavourites()
                    } else {
                        viewModel.fetchEmployeeContactsFromDatabase()
                        viewModel.fetchCompanyContactFromDatabase()
                    }
                } catch (e: Exception) {
                    Log.e(tag, "Error:${e.message}")
                }
            }, 0, 4, TimeUnit.SECONDS
        )
    }

    private fun shutdownContactsUpdateScheduler() {
        // cancel(true) interrupts a run in progress, and shutdown stops the executor from
        // accepting new tasks.
        scheduledTask?.cancel(true)
        scheduledExecutor?.shutdown()
        scheduledExecutor = null
        scheduledTask = null
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun observeNetworkStateFlow() {
        viewLifecycleOwner.lifecycleScope.launch {
            // lastNetworkState is updated after the check, so each emission is compared with the
            // previous value.
            networkViewModel.networkStatus.collect { isConnected ->
                if (isConnected && !lastNetworkState && SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN) {
                    viewModel.fetchAndCacheEmployeeContactsList()
                    viewModel.fetchAndCacheCompanyContacts()
                    favoritesViewModel.fetchFavourites()
                }
                lastNetworkState = isConnected
            }
        }
    }

}
