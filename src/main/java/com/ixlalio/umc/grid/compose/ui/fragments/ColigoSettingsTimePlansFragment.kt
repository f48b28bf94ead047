/*
 * Shows each site's time plans and lets the user pick which plan is active for a site. onCreate
 * takes the Grid from the host activity. onStart passes this fragment to the time plans manager as
 * listener and starts a refresh that repeats every 15 seconds; onStop undoes both. Full payloads
 * arrive through onTimePlansFull and go into the view model on the UI thread. The Compose tree
 * collects that state, lists sites sorted by name with at most one expanded, and turns plan taps
 * into setTimeMap or unsetTimeMap calls. The set and unset callbacks then force another refresh.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.timeplans.TimePlansFullPayload
import com.galvevik.vera.grid.timeplans.TimePlansListener
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.screens.call.OngoingCallBannerScreen
import com.ixlalio.umc.grid.compose.ui.screens.profile.ComposableSingletons
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.TimePlansViewModel
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.utils.CallActionData
import com.ixlalio.umc.utils.NavigateTo
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight

/*
    Control of Grid Time Plans feature
 */
class ColigoSettingsTimePlansFragment : Fragment(R.layout.fragment_settings_coligo), TimePlansListener {

    /**
     * Assigned in onCreate and used by onStart, the Compose callbacks and the listener methods, so
     * none of them may run before onCreate or the lateinit access throws.
     */
    private lateinit var grid: Grid

    /**
     * Scoped to this fragment, so the site map it holds survives configuration changes but not
     * removal of the fragment.
     */
    private val timePlanViewModel: TimePlansViewModel by viewModels()

    // Scheduled executor for recurrent updates of grid time plans
    private var scheduledExecutor: ScheduledExecutorService? = null
    /**
     * Kept so onStop can cancel the running schedule; both this and the executor are null whenever
     * no schedule is active.
     */
    private var scheduledTask: ScheduledFuture<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // ColigoMainActivity.
        val act = (activity as ColigoMainActivity)
        grid = act.grid
    }

    override fun onStart() {
        super.onStart()
        // Subscribing before the schedule starts means the refresh fired with zero initial delay
        // already has this listener in place.
        grid.timePlansManager.subscribeInternal(this)
        scheduleTimePlansUpdate()
    }

    override fun onStop() {
        super.onStop()
        // Mirrors onStart so each visible period owns exactly one executor, and nothing polls or
        // delivers callbacks while the fragment is stopped.
        grid.timePlansManager.unsubscribeInternal(this)
        shutdownTimePlansUpdateScheduler()
    }

    /**
     * Forces a refresh of the time plans right away and then every 15 seconds.
     */
    private fun scheduleTimePlansUpdate() {
        // A single-thread pool, so the refresh runs on a background thread and not on the main
        // thread.
        scheduledExecutor = Executors.newScheduledThreadPool(1)
        // Under scheduleAtFixedRate, an exception thrown by forceTimePlanRefresh stops all later
        // runs of this task until the next onStart.
        scheduledTask = scheduledExecutor!!.scheduleAtFixedRate({
            grid.timePlansManager.forceTimePlanRefresh()
        }, 0, 15, TimeUnit.SECONDS)
    }

    private fun shutdownTimePlansUpdateScheduler() {
        // cancel(true) interrupts a refresh that is in progress, and shutdown lets the thread end;
        // with null-safe calls and the fields reset, calling this twice does no harm.
        scheduledTask?.cancel(true)
        scheduledExecutor?.shutdown()
        scheduledExecutor = null
        scheduledTask = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The ComposeView comes from the fragment_settings_coligo layout passed to the Fragment
        // constructor.
        view.findViewById<ComposeView>(R.id.compose_view).setContent {

            val navController = findNavController()
            val context = LocalContext.current

            // The brand is looked up by a fixed build name, not taken from the running build.
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                val statusBarTopPadding = rememberStatusBarTopPadding()
                // Computed once per composition and used for both the Scaffold background and the
                // content column, so the two always match.
                val surfaceColor = AppTheme.colors.surface.base.value.toColor()

                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    topBar = {
                        val callBannerViewModel = viewModel<CallBannerViewModel>(LocalContext.current as ColigoMainActivity)
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = statusBarTopPadding)) {
                            // The banner appears only while a call is ongoing. A tap opens the
                            // in-call screen first and then clears the stored call action.
                            if (callBannerViewModel.isCallOngoing) {
                                OngoingCallBannerScreen(
                                    onClick = {
                                        NavigateTo.inCallActivity(context)
                                        CallActionData.removeAction()
                                    },
                                    ongoingCallViewModel = callBannerViewModel,
                                )
                            }
                            // The back icon calls navigateUp on the fragment's NavController and
                            // does not finish the activity.
                            NavigationAppBar(
                             title = stringResource(R.string.numbering_plans),
                             navigationIcon = {
                                 IconButton(
                                     onClick = { navController.navigateUp() },
                                     content = ComposableSingletons.EditMyProfileScreenKt.backIcon,
                                 )
                             })
                        }
                    },
                    backgroundColor = surfaceColor)
                { innerPadding ->

                    Column(modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .background(surfaceColor)
                        .padding(dimensionResource(R.dimen.size_medium))
                    ) {

                        // Lifecycle-aware collection, so updates pushed through
                        // updateTimePlansList recompose this column only while the view is at
                        // least started.
                        val ui = timePlanViewModel.ui.collectAsStateWithLifecycle()
                        // Holds the expanded site id as a String so rememberSaveable can restore
                        // it after recreation; null means every site is collapsed.
                        var expandedId by rememberSaveable { mutableStateOf<String?>(null) }
                        // UUID.fromString would throw on a malformed string, but only values
                        // written by siteId.toString() below are ever stored here.
                        val mayUuid: UUID? = expandedId?.let(UUID::fromString)

                        val sites = ui.value.sites

                        // Re-sorts only when the sites map instance changes. A null name sorts as
                        // an empty string, so the names "B", null and "A" come out as null, "A",
                        // "B".
                        val sortedSites = remember(sites) {
                            sites.entries.sortedBy { it.value.name ?: "" }
                        }

                        Text(
                            text = stringResource(R.string.numbering_plans),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = dimensionResource(R.dimen.size_medium),
                                    top = dimensionResource(R.dimen.size_small),
                                    end = dimensionResource(R.dimen.size_medium),
                                    bottom = dimensionResource(R.dimen.size_normal)
                                ),
                            color = AppTheme.colors.neutral.color900.value.toColor(),
                            style = MaterialTheme.typography.body1,
                            overflow = TextOverflow.Ellipsis
                        )

                        Text(
                            text = stringResource(R.string.numbering_plans_description),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = dimensionResource(R.dimen.size_medium),
                                    top = 0.dp,
                                    end = dimensionResource(R.dimen.size_medium),
                                    bottom = dimensionResource(R.dimen.size_normal)
                                ),
                            color = AppTheme.colors.neutral.color600.value.toColor(),
                            style = MaterialTheme.typography.body2
                        )

                        Spacer(Modifier.height(dimensionResource(R.dimen.size_normal)))

                        // weight(1f) gives the list whatever height remains after the title, the
                        // description and the spacer.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                            ) {
                            // Keying items by the site UUID keeps each item's state attached to
                            // its site when the sort order changes; map keys are unique, so keys
                            // never clash.
                            items(
                                count = sortedSites.size,
                                key = { i -> sortedSites[i].key}
                                ) { index ->
                                val currentSite = sortedSites[index]
                                val siteId = currentSite.key
                                val site = currentSite.value
                                // A single expandedId means at most one site is open at a time.
                                val isOpen = (mayUuid == siteId)

                                SiteCard(
                                    currentSite.value.name ?: "",
                                    isOpen,
                                ) {
                                    // Tapping the open site collapses it. Tapping another site
                                    // opens that site and closes the one open before.
                                    expandedId = if (isOpen) null else siteId.toString()
                                }

                                // The callback's first argument is the row's isActive flag. A plan
                                // named "0" always calls unsetTimeMap. Any other plan calls
                                // setTimeMap only when it is not already active, so tapping the
                                // active non-"0" plan does nothing. Both calls use site.siteId
                                // from the payload, not the map key.
                                AnimatedVisibility(visible = isOpen) {
                                    TimePlansList(
                                        site.timePlans,
                                        site.timePlanHolidays,
                                        site.activeTimePlan,
                                    ) { isNone, value ->
                                        when {
                                            value.equals("0", ignoreCase = true) -> {
                                                grid.timePlansManager.unsetTimeMap(site.siteId.toString())
                                            }
                                            isNone.not() -> {
                                                grid.timePlansManager.setTimeMap(site.siteId.toString(), value)
                                            }
                                        }
                                    }
                                }

                                Spacer(Modifier.height(dimensionResource(R.dimen.size_medium)))
                            }
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // --------------------------------------- Listener -----------------------------------
    // ------------------------------------------------------------------------------------

    override fun onSetTimePlans() {
        // A set confirmation only triggers a refresh; the list itself changes when onTimePlansFull
        // delivers the new data.
        Log.d(TAG, "onSetTimePlans()")
        grid.timePlansManager.forceTimePlanRefresh()
    }

    override fun onUnsetTimePlans() {
        // Handled the same way as a set, so both actions end in a full reload of the sites.
        Log.d(TAG, "onUnsetTimePlans")
        grid.timePlansManager.forceTimePlanRefresh()
    }

    override fun onTimePlansFull(sites: MutableMap<UUID, TimePlansFullPayload.Site>) {
        Log.d(TAG, "onTimePlansFull")
        // The view model update drives Compose state and is posted to the UI thread. If the
        // fragment is detached, activity is null and the payload is dropped.
        activity?.runOnUiThread {
            timePlanViewModel.updateTimePlansList(sites)
        }
    }

    override fun onTimePlansError(error: GridError?) {
        Log.d(TAG, "onTimePlansError()")
        // The toast needs a Context and the UI thread. With no activity attached, the error is
        // only logged.
        activity?.let {
            it.runOnUiThread {
                Toast.makeText(it, error?.errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /**
         * Log tag shared by all listener callbacks.
         */
        private const val TAG = "ColigoSettingsTimePlansFragment"
    }
}

/**
 * Merges regular and holiday plans, sorts them by name and keeps one entry per name. Because the
 * sort is stable and distinctBy keeps the first match, a regular plan wins over a holiday plan
 * with the same name. When the merged list is empty, nothing is drawn, not even the section title.
 * Each shown row reports its active flag and plan name to onTimePlanClick.
 */
@Composable
fun TimePlansList(
    plans: List<TimePlansFullPayload.TimePlan>,
    plansHolidays: List<TimePlansFullPayload.TimePlan>,
    activeTimePlan: TimePlansFullPayload.ActiveTimePlan?,
    onTimePlanClick: (isActive: Boolean, planName: String) -> Unit,
) {
    // Sorting by a nullable name puts plans with a null name first. They are hidden later but
    // still count toward the indices.
    val distinctPlans = plans.plus(plansHolidays).sortedBy { it.name }.distinctBy { it.name }
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Timeplans section title
        if (distinctPlans.isNotEmpty()) {
            Text(
                text = stringResource(R.string.select_numbering_plans),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = dimensionResource(R.dimen.size_medium),
                        top = dimensionResource(R.dimen.size_normal),
                        end = dimensionResource(R.dimen.size_medium),
                        bottom = dimensionResource(R.dimen.size_normal)
                    ),
                color = AppTheme.colors.neutral.color600.value.toColor(),
                style = MaterialTheme.typography.body2
            )

            // Numbering plans content
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                shape = RoundedCornerShape(dimensionResource(R.dimen.size_medium)),
                backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                elevation = 0.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A local composable, so every row reads distinctPlans and activeTimePlan from
                    // the enclosing scope.
                    @Composable
                    fun planItem(index: Int, plan: TimePlansFullPayload.TimePlan) {
                        // Rows whose name is null or the literal string "null" are skipped, and no
                        // divider is drawn for them.
                        if (plan.name != null && plan.name != "null") {
                            // With a permanent active plan, only the row whose name matches it is
                            // active. Otherwise the row named "0" is marked active, whatever the
                            // scheduled plan is.
                            val isPermanent = activeTimePlan?.type == TimePlansFullPayload.TimePlanType.PERMANENT.value
                            val isActive = (isPermanent && activeTimePlan?.name == plan.name)
                                || (!isPermanent && "0".equals(plan.name, ignoreCase = true))
                            val scheduledTimePlanName = activeTimePlan?.description ?: ""

                            // Keyed on the callback, the active flag and the plan, so the click
                            // lambda is rebuilt whenever any of these change.
                            val onClick = remember(onTimePlanClick, isActive, plan) {
                                { onTimePlanClick(isActive, plan.name) }
                            }
                            TimePlanRow(
                                plan = plan,
                                isActive = isActive,
                                scheduledTimePlaneName = scheduledTimePlanName,
                                modifier = Modifier.clickable(onClick = onClick)
                            )

                            // Dividers go between rows only; the entry at the last index of
                            // distinctPlans gets none.
                            if (index < distinctPlans.lastIndex) {
                                Divider(
                                    modifier = Modifier.padding(horizontal = dimensionResource(R.dimen.size_medium)),
                                    color = AppTheme.colors.neutral.color200.value.toColor()
                                )
                            }
                        }
                    }

                    for ((index, plan) in distinctPlans.withIndex()) {
                        planItem(index, plan)
                    }
                }
            }
        }
    }
}

@Composable
private fun TimePlanRow(
    plan: TimePlansFullPayload.TimePlan,
    isActive: Boolean,
    scheduledTimePlaneName: String,
    modifier: Modifier,
) {
    // The caller's modifier comes first in the chain, so the clickable area covers the full padded
    // row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(dimensionResource(R.dimen.size_medium)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the active row shows the checkmark and the spacer after it, so inactive rows start
        // flush left.
        if (isActive) {
            Icon(
                painter = painterResource(id = R.drawable.ic_icon_action_checkmark),
                contentDescription = null,
                tint = AppTheme.colors.brand.color600.value.toColor()
            )
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.size_normal)))
        }
        // Shows the description unless it is null or the literal "null", and then falls back to
        // the name, or empty text if the name is null.
        Text(
            text = if (plan.description != null && plan.description != "null") {
                plan.description
            } else {
                plan.name.orEmpty()
            },
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.body1
        )

        // Adds the scheduled plan's description only when it differs from the row's own, ignoring
        // case. For example, an active row "Default" with the scheduled text "Weekday" shows
        // "Weekday" at the end, while "weekday" against "Weekday" shows nothing. A null
        // description never equals a non-null text, so in that case the extra text is shown.
        if (isActive && !plan.description.equals(scheduledTimePlaneName, ignoreCase = true)) {
            Text(
                text = scheduledTimePlaneName,
                color = AppTheme.colors.neutral.color500.value.toColor(),
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.body1
            )
        }
    }
}

/**
 * Draws the tappable header for one site. An expanded site gets the light brand background and a
 * collapsed one the contrast surface; animateContentSize smooths size changes. The whole padded
 * row forwards taps to onToggle.
 */
@Composable
fun SiteCard(siteName: String, expanded: Boolean, onToggle: () -> Unit) {
    val backgroundColor = if (expanded) {
        AppTheme.colors.brand.color50.value.toColor()
    } else {
        AppTheme.colors.surface.contrast.value.toColor()
    }

    Card(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        shape = RoundedCornerShape(dimensionResource(R.dimen.size_medium)),
        backgroundColor = backgroundColor,
        elevation = 0.dp
    ) {
        // Remembered per onToggle instance, so a new lambda from the caller replaces the stored
        // click handler.
        val onSiteClicked = remember(onToggle) {
            { onToggle() }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onSiteClicked)
                .padding(dimensionResource(R.dimen.size_medium)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.branch_alt),
                contentDescription = null,
                tint = AppTheme.colors.neutral.color900.value.toColor()
            )
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.size_medium)))
            Text(
                text = siteName,
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.neutral.color900.value.toColor(),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.body1
            )
        }
    }
}
