/*
 * Compose content of the About page: a scrolling column of label and value lines read from the
 * settings view model. Two lines are clickable. The app version line passes a remembered tap
 * counter to SettingsAboutEasterEggAction, and the open source line hands the context to
 * OpenOssLinkAction. Lines given no action do not react to taps.
 */
package com.ixlalio.umc.settings.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.viewmodel.SettingsViewModel

/**
 * About screen: app version and build, Android version, server version and tenant, and the open
 * source licences. Seven taps on the app version open the hidden settings.
 */
@Composable
fun SettingsAboutScreenContent(
    navController: NavController?,
    settingsViewModel: SettingsViewModel,
    context: Context,
) {
    // Kept across recompositions so taps add up; it starts at 0 each time the screen enters
    // composition.
    val tapCount = remember { mutableStateOf(0) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // The shared counter lets the action count successive taps on this line.
        AboutLine(
            stringResource(R.string.settings_app_version),
            settingsViewModel.buildNumber,
            SettingsAboutEasterEggAction(navController, tapCount)
        )
        AboutLine(stringResource(R.string.settings_about_build), settingsViewModel.buildDate, null)
        AboutLine(stringResource(R.string.settings_about_os_version), settingsViewModel.osVersion, null)
        AboutLine(stringResource(R.string.settings_about_server_version), settingsViewModel.serverVersion.value, null)
        AboutLine(stringResource(R.string.settings_about_tenant), settingsViewModel.tenantInfo.value, null)
        // An empty value hides the second text, leaving only the label.
        AboutLine(stringResource(R.string.settings_about_open_source), "", OpenOssLinkAction(context))
    }
}

@Composable
private fun AboutLine(label: String, value: String, onClick: (() -> Unit)?) {
    // clickable with enabled false turns off both tap handling and the ripple for lines without an
    // action.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(label, color = AppTheme.colors.neutral.color900.value.toColor(), fontSize = 16.sp)
        if (value.isNotEmpty()) {
            Text(value, color = AppTheme.colors.neutral.color600.value.toColor(), fontSize = 13.sp)
        }
    }
    Divider(color = AppTheme.colors.neutral.color100.value.toColor())
}
