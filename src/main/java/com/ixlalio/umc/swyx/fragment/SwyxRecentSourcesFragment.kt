/*
 * Shows a Compose screen where the user picks which call sources, incoming or outgoing, filter the
 * recents list. The save action is enabled only while at least one filter is set. The fragment
 * hosts the composable in its ComposeView and passes it a view model scoped to the activity, so
 * the flags written here stay in the instance the recents screen reads. Each checkbox writes its
 * flag and then calls updateSaveSourcesEnabled. The top bar's action saves the filters and
 * navigates back.
 */
package com.ixlalio.umc.swyx.fragment

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.BackArrowNavAppBarWithActionIcon
import com.ixlalio.umc.grid.compose.ui.screens.call.OngoingCallBannerScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.screens.AppearOfflineTile
import com.ixlalio.umc.swyx.viewmodel.SwyxRecentsViewModel
import com.ixlalio.umc.utils.CallActionData
import com.ixlalio.umc.utils.NavigateTo

@Composable
fun SwyxRecentSourcesContent(viewModel: SwyxRecentsViewModel, navController: NavController) {
    val context = LocalContext.current
    // Runs on every composition, so the action icon matches the flags the shared view model
    // already holds when the screen first appears, not only after a checkbox changes.
    updateSaveSourcesEnabled(viewModel)
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        // The call banner view model is obtained with the activity as owner, so it is the instance
        // the activity's other screens share. The cast throws if the composition's context is not
        // a SwyxMainActivity.
        Scaffold(topBar = {
            val callBannerViewModel = viewModel<CallBannerViewModel>((LocalContext.current as SwyxMainActivity))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                AppearOfflineTile()
                if (callBannerViewModel.isCallOngoing)
                    // remember keyed on context keeps one click lambda across recompositions. The
                    // click opens the in-call screen and then clears the pending call action.
                    OngoingCallBannerScreen(onClick = remember(context) {
                        {
                            NavigateTo.inCallActivity(context)
                            CallActionData.removeAction()
                        }
                    }, ongoingCallViewModel = callBannerViewModel)
                // The icon is enabled only while saveSourcesEnabled is true, and the click handler
                // checks the flag again before saving and navigating up.
                BackArrowNavAppBarWithActionIcon(navController = navController,
                    title = stringResource(R.string.sources),
                    enableActionIcon = viewModel.saveSourcesEnabled.value,
                    onClickAction = remember(viewModel, navController) {
                        {
                            if (viewModel.saveSourcesEnabled.value) {
                                viewModel.saveSourceFilters()
                                navController.navigateUp()
                            }
                        }
                    })
            }
        }, content = { paddingValues ->
            Column(horizontalAlignment = Alignment.Start) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Ticking a box stores the new value and at once recomputes the save flag. For
                    // example, with all three flags false the icon is disabled, and ticking
                    // Incoming makes the OR true and enables it.
                    Checkbox(
                        checked = viewModel.filterIncomingCalls, onCheckedChange = remember(viewModel) {
                            {
                                viewModel.filterIncomingCalls = it
                                updateSaveSourcesEnabled(viewModel)
                            }
                        },
                        colors = CheckboxDefaults.colors(
                            checkedColor = AppTheme.colors.brand.color600.value.toColor(),
                            uncheckedColor = AppTheme.colors.brand.color600.value.toColor()
                        )
                    )
                    Text(
                        text = stringResource(R.string.incoming),
                        modifier = Modifier.padding(start = 2.dp),
                        color = AppTheme.colors.neutral.color900.value.toColor(),
                        fontSize = 13.sp
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = viewModel.filterOutgoingCalls, onCheckedChange = remember(viewModel) {
                            {
                                viewModel.filterOutgoingCalls = it
                                updateSaveSourcesEnabled(viewModel)
                            }
                        },
                        colors = CheckboxDefaults.colors(
                            checkedColor = AppTheme.colors.brand.color600.value.toColor(),
                            uncheckedColor = AppTheme.colors.brand.color600.value.toColor()
                        )
                    )
                    Text(
                        text = stringResource(R.string.outgoing),
                        modifier = Modifier.padding(start = 2.dp),
                        color = AppTheme.colors.neutral.color900.value.toColor(),
                        fontSize = 13.sp
                    )
                }
            }
        })
    }
}

/**
 * Enables saving when any of the three flags is set. filterUnread counts even though this screen
 * has no box for it, so with both boxes cleared the action stays enabled if that flag is true.
 */
fun updateSaveSourcesEnabled(viewModel: SwyxRecentsViewModel) {
    viewModel.saveSourcesEnabled.value =
        (viewModel.filterIncomingCalls || viewModel.filterOutgoingCalls || viewModel.filterUnread)
}

/**
 * Recent sources screen opened from the recents filters; the choice is read back by the recents
 * screen when it resumes.
 */
class SwyxRecentSourcesFragment : Fragment(R.layout.fragment_compose_view) {
    /**
     * activityViewModels shares this instance with the activity and its other fragments, which is
     * how the saved choice reaches the recents screen.
     */
    private val viewModel: SwyxRecentsViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The inflated layout is expected to contain a ComposeView with the id compose_view.
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            SwyxRecentSourcesContent(viewModel, findNavController())
        }
    }

    /**
     * Hides the bottom navigation each time the fragment starts. The cast requires the host
     * activity to be SwyxMainActivity.
     */
    override fun onStart() {
        super.onStart()
        (activity as SwyxMainActivity).hideBottomNavigation()
    }
}
