/*
 * Shows a developer settings screen and holds a helper that rebuilds the service setup from a
 * stored flag. The screen is a Scaffold with a back-arrow top bar over a column that has one
 * entry, which shares logs through the given activity. The helper stops the services, saves and
 * then reads back a boolean under USE_ACCEPTANCE_KEY, and picks the main endpoint from it. It then
 * installs a new Configuration on GridProvider before starting the services again.
 */
package com.ixlalio.umc.grid.compose.ui.screens.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.configuration.Configuration
import com.galvevik.vera.grid.configuration.ConfigurationBuilder
import com.galvevik.vera.grid.configuration.Endpoint
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.grid.compose.ui.components.BackArrowNavAppBar
import com.ixlalio.umc.grid.compose.ui.components.SettingsContent
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.statusreporter.LogsSharing
import com.ixlalio.umca.App
import kotlinx.coroutines.runBlocking

/**
 * Key used both to write and to read the flag in useAcceptanceChanged; a missing value reads as
 * false.
 */
const val USE_ACCEPTANCE_KEY = "use_acceptance_key"

/**
 * Used both as the column's vertical padding and as the height of the trailing Spacer.
 */
private val settingsContentSpace = 24.dp
private val settingsMarginHorizontal = 48.dp

@Composable
fun DevSettingScreen(navController: NavController, activity: AppCompatGridActivity) {
    // The column first applies the Scaffold's inner padding (it), then its own margins, so content
    // sits below the top bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { BackArrowNavAppBar(title = stringResource(id = R.string.settings), navController = navController) },
        backgroundColor = AppTheme.colors.surface.base.value.toColor(),
        content = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(it)
                    .padding(horizontal = settingsMarginHorizontal, vertical = settingsContentSpace),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Tapping the entry builds a LogsSharing for this activity with a fixed provider
                // authority string and calls share().
                SettingsContent(title = stringResource(id = R.string.settings_preference_share_logs),
                        nextAction = { LogsSharing(activity, "com.ixlalio.umca.swyx.provider").share()}
                )

                Spacer(Modifier.height(settingsContentSpace))
            }
        }
    )
}

// Restarts the services against the main server selected by the stored acceptance flag.
private fun useAcceptanceChanged(isChecked: Boolean) {
    // Services are stopped before the configuration is replaced and restarted only after
    // setConfiguration, so they start with the new endpoints.
    App.killServices()
    DataStoreManager.putBooleanSync(USE_ACCEPTANCE_KEY, isChecked)
    // runBlocking holds the calling thread until the read returns, so the endpoint below uses the
    // value just stored.
    val useAcceptance = runBlocking { DataStoreManager.getBoolean(USE_ACCEPTANCE_KEY, false) }
    // true selects the staging host and false the prod host; both carry the label "Main server".
    val endpoint = if (useAcceptance) Endpoint("staging.example", "Main server", true) else Endpoint("prod.example", "Main server", true)
    val endpointMeetings = Endpoint("https://conference.example/", "Meetings", true)
    val configuration: Configuration = ConfigurationBuilder().setMainEndpoint(endpoint).setMeetingsEndpoint(endpointMeetings).build()
    GridProvider.INSTANCE.setConfiguration(configuration)
    App.initServices()
}
