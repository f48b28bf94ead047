/*
 * Hosts the settings screen in a Compose view inside the fragment layout and connects its
 * calls-on-this-device switch back to the fragment. The composable reads the switch position and
 * the busy flag from AppearOfflineManager. It reports taps to setCallsOnThisDevice, which saves
 * the choice and turns app calls on or off through the same manager. The other entries only
 * navigate to further settings destinations through the fragment's NavController, and the
 * appear-offline banner sits on top of the screen.
 */
package com.ixlalio.umc.swyx.fragment

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.settings.fragment.chatNotificationsAvailable
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.screens.AppearOfflineTile
import com.ixlalio.umc.swyx.utils.AppearOfflineManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Settings opened from the profile: calls on this device, call integration, app permissions,
 * chat notifications and about.
 */
class SwyxSettingsFragment : Fragment(R.layout.fragment_settings_coligo) {

    /**
     * Compose content is attached in onViewCreated, once the inflated layout holds compose_view.
     * The lambda passes the fragment's own NavController and a reference to setCallsOnThisDevice,
     * so the composable keeps no fragment state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                SwyxSettingsContent(findNavController(), onCallsOnThisDeviceChange = ::setCallsOnThisDevice)
            }
        }
    }

    /**
     * Runs each time the fragment becomes visible. Because of the cast, this fragment must be
     * hosted by SwyxMainActivity, or it throws a ClassCastException.
     */
    override fun onStart() {
        super.onStart()
        (activity as SwyxMainActivity).hideBottomNavigation()
    }

    /**
     * Stores the choice, then registers or stops the softphone. Registering waits for the SIP
     * credentials, so it runs off the main thread.
     */
    private fun setCallsOnThisDevice(enabled: Boolean) {
        // The preference is saved first, whichever way the switch moved, so the stored choice is
        // set before any softphone work starts.
        AppearOfflineManager.setAndSaveAppearOfflinePreference(enabled)
        if (enabled) {
            // Setting loading before the launch disables the switch at once and turns the banner's
            // button into a spinner, so a second tap cannot start another registration.
            AppearOfflineManager.setLoading(true)
            lifecycleScope.launch(Dispatchers.IO) { AppearOfflineManager.enableAppCalls() }
        } else {
            // Turning calls off runs directly on the calling thread and sets no loading flag.
            AppearOfflineManager.disableAppCalls()
        }
    }
}

@Composable
private fun SwyxSettingsContent(navController: NavController, onCallsOnThisDeviceChange: (Boolean) -> Unit) {
    // The text colour is read once here and shared by the back icon, the title and the switch
    // label.
    val textColor = AppTheme.colors.neutral.color900.value.toColor()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.surface.base.value.toColor())
            .statusBarsPadding()
    ) {
        // The banner comes before the header so it sits at the very top. It draws nothing when
        // calls are available and nothing is loading.
        AppearOfflineTile()
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.navigateUp() }) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.content_description_back),
                    tint = textColor
                )
            }
            Text(stringResource(R.string.settings), color = textColor, fontSize = 20.sp)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.calls_on_this_device), color = textColor, modifier = Modifier.weight(1f))
            // The switch shows the manager's availability state, not the saved preference, and is
            // disabled while isLoading is true. Its new position goes straight to
            // onCallsOnThisDeviceChange.
            Switch(
                checked = AppearOfflineManager.callsAvailableOnThisDeviceState.value,
                enabled = !AppearOfflineManager.isLoading.value,
                onCheckedChange = onCallsOnThisDeviceChange,
                colors = SwitchDefaults.colors(checkedThumbColor = AppTheme.colors.brand.color600.value.toColor())
            )
        }
        Divider(color = AppTheme.colors.neutral.color100.value.toColor())
        // These entries navigate through the generated direction classes. The chat notifications
        // entry below uses the raw action id instead.
        SettingsEntry(stringResource(R.string.settings_call_integration)) {
            navController.navigate(SwyxSettingsFragmentDirections.actionFragmentSettingsToFragmentSettingsTelecom())
        }
        SettingsEntry(stringResource(R.string.settings_app_permissions_and_usage)) {
            navController.navigate(SwyxSettingsFragmentDirections.actionFragmentSettingsToFragmentSettingsAppPermissionsAndUsage())
        }
        // The chat notifications entry is only added when chatNotificationsAvailable() returns
        // true, so the list holds either three or four entries.
        if (chatNotificationsAvailable()) {
            SettingsEntry(stringResource(R.string.settings_chat_notification)) {
                navController.navigate(R.id.action_fragment_settings_to_fragment_settings_chat_notifications)
            }
        }
        SettingsEntry(stringResource(R.string.settings_about_activity_title)) {
            navController.navigate(SwyxSettingsFragmentDirections.actionFragmentSettingsToFragmentSettingsAbout())
        }
    }
}

@Composable
private fun SettingsEntry(title: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row takes the tap, not only the text.
    // Each entry is followed by its own divider.
    Text(
        text = title,
        color = AppTheme.colors.neutral.color900.value.toColor(),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp)
    )
    Divider(color = AppTheme.colors.neutral.color100.value.toColor())
}
