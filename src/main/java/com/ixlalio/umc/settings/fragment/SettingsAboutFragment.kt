/*
 * Builds the settings About screen as Compose content inside a fragment layout, and loads the
 * server and tenant details it shows. Before each display, `onStart` fills the activity-scoped
 * `SettingsViewModel` through one of two loader paths, picked by `isSwyxApp`. The composed screen
 * reads that same view model in `SettingsAboutScreenContent`. The top bar stacks the
 * appear-offline tile, an ongoing-call banner and a back bar. `isSwyxApp` also chooses which main
 * activity type the fragment casts its host to.
 */
package com.ixlalio.umc.settings.fragment

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.screens.call.OngoingCallBannerScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.settings.screens.SettingsAboutScreenContent
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.screens.AppearOfflineTile
import com.ixlalio.umc.swyx.viewmodel.SettingsViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxSoftPhoneViewModel
import com.ixlalio.umc.utils.CallActionData
import com.ixlalio.umc.utils.NavigateTo

class SettingsAboutFragment : Fragment(R.layout.fragment_settings_coligo) {

    /**
     * Scoped to the host activity, so this fragment and any other fragment of the same activity
     * use one instance, and its values outlive the fragment's view.
     */
    private val settingsViewModel by activityViewModels<SettingsViewModel>()
    /**
     * Case-insensitive check of a build name string. The result picks the host activity type used
     * in both casts and which about-data loaders run.
     */
    private val isSwyxApp = "swyx".contains("swyx", ignoreCase = true)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The inflated layout must contain a `ComposeView` with this id, or the `setContent` call
        // below fails.
        val composeView = view.findViewById<ComposeView>(R.id.compose_view)
        composeView.setContent {
            // Captured once by the back button and passed to the screen content, so both navigate
            // through the same controller.
            val navHostController = findNavController()
            val context = LocalContext.current
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                // Top padding keeps the top bar's column below the status bar.
                val statusBarTopPadding = rememberStatusBarTopPadding()
                // The same colour is applied to the scaffold, the top bar column and the content
                // box, so no other background shows between them.
                val backgroundColor = AppTheme.colors.surface.base.value.toColor()
                Scaffold(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(backgroundColor),
                    topBar = {
                        val callBannerViewModel =
                            if (isSwyxApp) {
                                // The view model is scoped to the activity found in the Compose
                                // context, not to this fragment. A context of another activity
                                // type makes this cast throw `ClassCastException`.
                                viewModel<CallBannerViewModel>(viewModelStoreOwner = (LocalContext.current as SwyxMainActivity))
                            } else {
                                viewModel<CallBannerViewModel>(viewModelStoreOwner = (LocalContext.current as ColigoMainActivity))
                            }
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(backgroundColor)
                                .padding(top = statusBarTopPadding)
                        ) {
                            AppearOfflineTile()
                            // The banner is composed only while the view model reports an ongoing
                            // call.
                            if (callBannerViewModel.isCallOngoing) {
                                OngoingCallBannerScreen(
                                    onClick = {
                                        NavigateTo.inCallActivity(context)
                                        CallActionData.removeAction()
                                    },
                                    ongoingCallViewModel = callBannerViewModel
                                )
                            }
                            // The back icon calls `navigateUp` instead of closing the activity,
                            // returning to the previous destination in the fragment's nav graph.
                            NavigationAppBar(
                                title = stringResource(id = R.string.settings_about_activity_title),
                                showDivider = true,
                                navigationIcon = {
                                    IconButton(
                                        onClick = {
                                            navHostController.navigateUp()
                                        },
                                        content = ComposableSingletonsSettingsAboutFragmentKt.settingsAboutBackIcon)
                                })
                        }
                    },
                    backgroundColor = backgroundColor,
                ) { innerPadding ->
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(backgroundColor)
                            .padding(innerPadding)
                    ) {
                        // Gets the activity-scoped settings view model that `onStart` filled, so
                        // it shows the server and tenant data loaded there.
                        SettingsAboutScreenContent(
                            navHostController,
                            settingsViewModel,
                            context
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs each time the fragment becomes visible, so the about data is reloaded on every return.
     * The host cast throws if the activity is not the expected type.
     */
    override fun onStart() {
        super.onStart()
        setAboutInformation()
        if (isSwyxApp) {
            (activity as SwyxMainActivity).hideBottomNavigation()
        } else {
            (activity as ColigoMainActivity).hideBottomNavigation()
        }
    }

    /**
     * One branch updates the server version and tenant info for the swyx path. The other calls the
     * grid loaders.
     */
    private fun setAboutInformation() {
        if (isSwyxApp) {
            setSwyxServerVersion()
            settingsViewModel.setSwyxTenantInfo()
        } else {
            settingsViewModel.setGridServerVersion()
            settingsViewModel.setGridTenantInfo()
        }
    }

    /**
     * `viewModels()` scopes this view model to the fragment, and the local delegate resolves it on
     * first access. The static user agent is pushed into it and then read back as a string. A null
     * value becomes the text "null" through the string template.
     */
    private fun setSwyxServerVersion() {
        val vm: SwyxSoftPhoneViewModel by viewModels()
        val serverUserAgent = SoftphoneWrapper.serverUserAgent
        vm.updateServerUserAgent(serverUserAgent)
        settingsViewModel.serverVersion.value = "${vm.serverUserAgent.value}"
    }
}
