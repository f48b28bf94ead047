/*
 * Shows a settings screen where the user turns chat notifications on or off with a pair of radio
 * rows. The fragment inflates a layout that holds a ComposeView and renders the screen inside the
 * app theme. The screen combines four inputs: the current setting and an in-progress flag from
 * ChatNotificationSettings, network status from NetworkViewModel, and grid connection state from a
 * listener it registers while shown. Together these decide whether the rows accept input, and a
 * click passes the chosen value to the fragment's view model. The top bar adds an ongoing-call
 * banner and a back button that navigates up.
 */
package com.ixlalio.umc.settings.fragment

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.notification.ChatNotificationSettings
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.screens.call.OngoingCallBannerScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.utils.CallActionData
import com.ixlalio.umc.utils.NavigateTo
import network.NetworkViewModel

class ChatNotificationsFragment : Fragment(R.layout.fragment_compose_view) {

    /**
     * Scoped to this fragment; the screen uses its grid connection manager for connection state
     * and its select method to apply a choice.
     */
    internal val viewModel: ChatNotificationsViewModel by viewModels()

    /**
     * Also fragment-scoped, so it is a separate instance from any activity-level NetworkViewModel;
     * it supplies the status flow and the connectivity check made on each click.
     */
    private val networkViewModel: NetworkViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val composeView = view.findViewById<ComposeView>(R.id.compose_view)
        composeView.apply {
            // Ties the composition to the fragment's view lifecycle rather than the fragment's
            // own, so it is torn down when the view is destroyed and rebuilt on the next
            // onViewCreated.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                    ChatNotificationsScreen()
                }
            }
        }
    }

    @Composable
    private fun ChatNotificationsScreen() {
        // The null initial value means the setting is unknown until the flow emits; while it is
        // null neither radio is selected and the rows stay disabled.
        val enabled = ChatNotificationSettings.enabled.collectAsState(initial = null)
        val isChanging = ChatNotificationSettings.isChanging.collectAsState()
        val networkStatus = networkViewModel.networkStatus.collectAsState()
        // Seeded with a synchronous check so the first frame shows the current connection before
        // any listener callback arrives; remember keeps the state across recompositions.
        val isConnected = remember { mutableStateOf(viewModel.grid.connectionManager.isConnected()) }

        // Keyed on Unit, so the listener is subscribed once when the screen enters composition and
        // unsubscribed once when it leaves.
        DisposableEffect(Unit) {
            val listener = object : AuthListener {
                override fun onConnected() {
                    isConnected.value = true
                }

                // Connecting, disconnected and error all count as not connected, so the rows are
                // disabled while reconnecting or after a failure.
                override fun onConnecting() {
                    isConnected.value = false
                }

                override fun onDisconnected() {
                    isConnected.value = false
                }

                override fun onError(error: GridError) {
                    isConnected.value = false
                }
            }
            viewModel.grid.connectionManager.subscribe(listener)

            // Re-reads the state after subscribing so that a change between the initial read and
            // the subscription is not missed.
            isConnected.value = viewModel.grid.connectionManager.isConnected()

            onDispose {
                viewModel.grid.connectionManager.unsubscribe(listener)
            }
        }

        // All four conditions must hold. For example, with the network up, the grid connected and
        // no change in progress but the setting still null, this is false and the rows are
        // disabled.
        val isEnabled = networkStatus.value && isConnected.value && !isChanging.value && enabled.value != null

        val contentColor = AppTheme.colors.neutral.color900.value.toColor()
        val backgroundColor = AppTheme.colors.surface.base.value.toColor()

        val appContext = LocalContext.current

        val navController = findNavController()

        val statusBarTopPadding = rememberStatusBarTopPadding()
        Scaffold(
            topBar = {
                // The call banner view model is shared with the hosting activity of the brand
                val callBannerViewModel = when ("swyx".contains("swyx")) {
                    // The condition compares two equal literals, so this branch is the one taken
                    // and LocalContext must then be a SwyxMainActivity.
                    true -> viewModel<CallBannerViewModel>(LocalContext.current as SwyxMainActivity)
                    false -> viewModel<CallBannerViewModel>(LocalContext.current as ColigoMainActivity)
                }

                Column(modifier = Modifier.fillMaxWidth().padding(top = statusBarTopPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The banner appears only during a call; tapping it opens the in-call activity
                    // and then clears the pending call action.
                    if (callBannerViewModel.isCallOngoing) {
                        OngoingCallBannerScreen(onClick = {
                            NavigateTo.inCallActivity(appContext)
                            CallActionData.removeAction()
                        }, ongoingCallViewModel = callBannerViewModel)
                    }
                    NavigationAppBar(stringResource(R.string.settings_chat_notification), null, showNavigationIcon = true, navigationIcon = {
                        IconButton(onClick = {
                            navController.navigateUp()
                        }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, Icons.AutoMirrored.Filled.ArrowBack.name)
                        }
                    })
                }
            },
            backgroundColor = backgroundColor,
            contentColor = contentColor,
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .padding(innerPadding)
                    .padding(16.dp)
                    .selectableGroup(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Builds two rows, true for on and false for off; each is selected when it equals
                // the current setting, so a null setting matches neither.
                for (notificationEnabled in listOf(true, false)) {
                    // The whole row is the tap target and carries the radio-button role for
                    // accessibility. A click applies the choice only if the network check passes
                    // at that moment; otherwise it is ignored without feedback.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = enabled.value == notificationEnabled,
                                enabled = isEnabled,
                                role = Role.RadioButton,
                                onClick = { if (networkViewModel.isNetworkConnected()) viewModel.select(notificationEnabled) },
                            )
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With onClick null the radio does not handle taps itself; the row's
                        // selectable modifier does, and the radio only displays the selected and
                        // enabled state.
                        RadioButton(
                            selected = enabled.value == notificationEnabled,
                            onClick = null,
                            enabled = isEnabled,
                            colors = RadioButtonDefaults.colors(
                                selectedColor = AppTheme.colors.brand.color600.value.toColor(),
                                unselectedColor = contentColor,
                            ),
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                        Text(
                            text = stringResource(
                                id = if (notificationEnabled) {
                                    R.string.settings_chat_notifications_on
                                } else {
                                    R.string.settings_chat_notifications_off
                                },
                            ),
                            color = if (isEnabled) contentColor else AppTheme.colors.neutral.color500.value.toColor(),
                        )
                    }
                }

                // The summary text follows the rows and is shown in every state.
                Text(text = stringResource(id = R.string.settings_chat_notification_summary))
            }
        }
    }
}
