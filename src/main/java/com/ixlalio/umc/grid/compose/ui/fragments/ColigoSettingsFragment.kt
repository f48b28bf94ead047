/*
 * Shows the settings entries as rows under a back-arrow app bar, and each row, when tapped,
 * navigates through the nav controller to its own screen using ColigoSettingsFragmentDirections.
 * The screen keeps no state of its own; its only other work is hiding the host activity's bottom
 * navigation when it starts.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.components.BackArrowNavAppBar
import com.ixlalio.umc.grid.compose.ui.components.SettingsContent
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * Settings of the grid build, opened from the profile: caller ID, time plans, call integration,
 * app permissions and about.
 */
class ColigoSettingsFragment : Fragment(R.layout.fragment_settings_coligo) {

    /**
     * Hides the bottom navigation each time the screen starts; the cast assumes the host is
     * ColigoMainActivity and fails otherwise.
     */
    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).hideBottomNavigation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            // Looked up once per composition and shared by the app bar and every row.
            val navController = findNavController()
            // Uses the same build-name brand, "swyx", as the other settings screens here.
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                Scaffold(
                    backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                    topBar = {
                        Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                            BackArrowNavAppBar(title = stringResource(R.string.settings), navController = navController)
                        }
                    },
                ) { innerPadding ->
                    Column(modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp)) {
                        // Each lambda runs on tap, and each destination is a separate fragment,
                        // such as the caller ID list.
                        SettingsContent(stringResource(R.string.caller_id)) {
                            navController.navigate(ColigoSettingsFragmentDirections.actionFragmentSettingsToFragmentSettingsCallerId())
                        }
                        SettingsContent(stringResource(R.string.numbering_plans)) {
                            navController.navigate(ColigoSettingsFragmentDirections.actionFragmentSettingsToFragmentSettingsTimePlans())
                        }
                        SettingsContent(stringResource(R.string.coligo_call_integration)) {
                            navController.navigate(ColigoSettingsFragmentDirections.actionFragmentSettingsToFragmentSettingsTelecom())
                        }
                        SettingsContent(stringResource(R.string.coligo_app_permissions)) {
                            navController.navigate(ColigoSettingsFragmentDirections.actionFragmentSettingsToFragmentSettingsAppPermissionsAndUsage())
                        }
                        SettingsContent(stringResource(R.string.coligo_about)) {
                            navController.navigate(ColigoSettingsFragmentDirections.actionFragmentSettingsToFragmentSettingsAbout())
                        }
                    }
                }
            }
        }
    }
}
