/*
 * Lists the company's call queues sorted by name, with a switch per queue that logs the user in or
 * out and a spinner in its place while a change is pending. The fragment is itself the queue
 * listener: onStart subscribes it to the grid's queue manager and requests all queues, and onStop
 * unsubscribes it. Queue and agent lists arrive from the grid and are copied into snapshot state
 * lists on the UI thread, which recomposes the list. Pending queue ids live in the activity-scoped
 * profile view model, so they outlive this fragment's view.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.queue.QueueAgentDiff
import com.galvevik.vera.grid.queue.QueueAgentStatus
import com.galvevik.vera.grid.queue.QueueCaller
import com.galvevik.vera.grid.queue.QueueCallsDiff
import com.galvevik.vera.grid.queue.QueueDetails
import com.galvevik.vera.grid.queue.QueueListener
import com.galvevik.vera.grid.queue.QueueLogoutCallback
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.screens.profile.LogoutErrorLaunchBlock
import com.ixlalio.umc.grid.compose.ui.screens.profile.ScopedQueueLoginCallback
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel
import com.ixlalio.umc.grid.compose.viewmodel.changeQueueLoginState
import com.ixlalio.umc.grid.compose.viewmodel.clearQueueLoadingAfterTimeout
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The call queues of the user's company and whether the user is logged in to each; a switch logs
 * in or out.
 */
class ColigoQueuesFragment : Fragment(R.layout.fragment_settings_coligo), QueueListener {

    /**
     * Taken from the host activity in onCreate. The cast throws unless the host is the main
     * activity.
     */
    lateinit var grid: Grid

    /**
     * Activity-scoped, so the pending queue ids and the extension survive leaving and re-entering
     * this screen.
     */
    private val profileViewModel: MyProfileViewModel by activityViewModels()
    /**
     * Snapshot state lists, so replacing their contents recomposes the rows. Only the
     * runOnUiThread blocks below write them.
     */
    private val queues = mutableStateListOf<QueueDetails>()
    private val agents = mutableStateListOf<QueueAgentStatus>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = (activity as ColigoMainActivity).grid
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            // The set of queue ids with a login change in flight. A queue in it shows a progress
            // indicator instead of its switch.
            val loading by profileViewModel._loadingQueueIds.collectAsState()
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                Scaffold(
                    backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                    topBar = {
                        Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                            NavigationAppBar(
                                title = stringResource(R.string.coligo_queues),
                                navigationIcon = {
                                    IconButton(onClick = { findNavController().navigateUp() }) {
                                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.content_description_back),
                                            tint = AppTheme.colors.neutral.color900.value.toColor())
                                    }
                                },
                            )
                        }
                    },
                ) { innerPadding ->
                    val sorted = queues.sortedBy { it.name.lowercase() }
                    // The sort is redone on every composition and ignores case, e.g. "beta" comes
                    // before "Zeta".
                    LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                        // With no queues the placeholder is the only item, which includes the time
                        // before the first response arrives.
                        if (sorted.isEmpty()) {
                            item {
                                Text(stringResource(R.string.coligo_no_queues), modifier = Modifier.padding(16.dp),
                                    color = AppTheme.colors.neutral.color600.value.toColor())
                            }
                        }
                        // Rows are keyed by queue id, so a row keeps its identity when a refresh
                        // reorders the list. As with any lazy keys, ids must be unique within one
                        // list.
                        items(sorted.size, key = { sorted[it].queueId }) { index ->
                            val queue = sorted[index]
                            // Read at composition time and captured by the switch, so changeLogin
                            // receives the state from before the tap.
                            val loggedIn = isLoggedIn(queue)
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(queue.name, color = AppTheme.colors.neutral.color900.value.toColor(), style = MaterialTheme.typography.body1)
                                    Text(queue.extension, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.body2)
                                }
                                // A pending queue swaps its switch for a spinner, which also
                                // blocks a second tap until the pending mark is removed.
                                if (queue.queueId in loading) {
                                    CircularProgressIndicator(modifier = Modifier.padding(8.dp), color = AppTheme.colors.brand.color600.value.toColor())
                                } else {
                                    Switch(
                                        checked = loggedIn,
                                        onCheckedChange = { changeLogin(queue, loggedIn) },
                                        colors = SwitchDefaults.colors(checkedThumbColor = AppTheme.colors.brand.color600.value.toColor()),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Subscribing comes before getAllQueues so the response reaches this listener. The bottom
     * navigation is hidden on every start.
     */
    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).hideBottomNavigation()
        grid.queueManager.subscribe(this)
        grid.queueManager.getAllQueues()
    }

    override fun onStop() {
        super.onStop()
        // Only the subscription is undone here. Lists already received stay in place for the next
        // start.
        grid.queueManager.unsubscribe(this)
    }

    /** Logged in when the queue lists the user's extension among its agents. */
    private fun isLoggedIn(queue: QueueDetails): Boolean {
        // Without a known extension, every queue reads as logged out.
        val extension = profileViewModel.extension.value ?: return false
        // Either source is enough: a matching entry in the agent list from onGetQueueAgents, or
        // the extension in the queue's own agents. For example, "201" in queue.agents counts even
        // when agents is empty.
        return agents.any { it.queueId == queue.queueId && it.agentId == extension } || queue.agents.contains(extension)
    }

    private fun changeLogin(queue: QueueDetails, loggedIn: Boolean) {
        // The queue is marked pending before the request starts, so its switch turns into a
        // spinner at once. update applies the change to the state flow atomically.
        profileViewModel._loadingQueueIds.update { it + queue.queueId }
        // The timeout job runs in the view's lifecycle scope, so it is cancelled with the view. It
        // is passed on to the login change along with the login callback.
        val timeoutJob = viewLifecycleOwner.lifecycleScope.launch { clearQueueLoadingAfterTimeout(profileViewModel, queue.queueId) }
        changeQueueLoginState(
            loggedIn,
            activity as ColigoMainActivity,
            profileViewModel,
            queue.queueId,
            timeoutJob,
            ScopedQueueLoginCallback(viewLifecycleOwner.lifecycleScope),
            object : QueueLogoutCallback {
                // A successful logout reloads all queues so the switch shows the new state.
                override fun onQueueLogoutSuccess() {
                    grid.queueManager.getAllQueues()
                }

                override fun onQueueLogoutError(gridError: GridError) {
                    // Logout errors are handled in the view's lifecycle scope through the shared
                    // error block.
                    viewLifecycleOwner.lifecycleScope.launch(block = LogoutErrorLaunchBlock())
                }
            },
        )
    }

    /**
     * The incoming list replaces the current one outright. The diff callback below routes here
     * too, so each diff list is treated as the complete set.
     */
    override fun onGetQueuesAll(queueDetailsList: List<QueueDetails>) {
        activity?.runOnUiThread {
            queues.clear()
            queues.addAll(queueDetailsList)
        }
    }

    override fun onGetQueuesAllDiff(queueDetailsList: List<QueueDetails>) = onGetQueuesAll(queueDetailsList)

    /**
     * Agent statuses are replaced wholesale on the UI thread. isLoggedIn reads them on the next
     * composition.
     */
    override fun onGetQueueAgents(queueAgentStatusList: List<QueueAgentStatus>) {
        activity?.runOnUiThread {
            agents.clear()
            agents.addAll(queueAgentStatusList)
        }
    }

    /**
     * Queue load errors are only logged. The list keeps whatever it last showed.
     */
    override fun onGetQueuesError(gridError: GridError) {
        Log.e(TAG, "onGetQueuesError ${gridError.errorMessage}")
    }

    /**
     * A successful login reloads all queues, as a successful logout does.
     */
    override fun onQueueLoginSuccess() {
        grid.queueManager.getAllQueues()
    }

    override fun onQueueLoginError(gridError: GridError) {
        Log.e(TAG, "onQueueLoginError ${gridError.errorMessage}")
    }

    override fun onQueueLogoutSuccess() {
        grid.queueManager.getAllQueues()
    }

    override fun onQueueLogoutError(gridError: GridError) {
        Log.e(TAG, "onQueueLogoutError ${gridError.errorMessage}")
    }

    /**
     * Agent diffs, caller diffs and caller lists are not used by this screen.
     */
    override fun onAgentsDiff(diff: QueueAgentDiff) {}
    override fun onCallersDiff(diff: QueueCallsDiff) {}
    override fun onGetQueueCallers(queueCallerList: List<QueueCaller>) {}

    companion object {
        private const val TAG = "ColigoQueuesFragment"
    }
}
