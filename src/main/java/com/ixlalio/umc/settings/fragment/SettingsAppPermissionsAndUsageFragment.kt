/*
 * Settings page that lists the app's permissions, its notification settings and its battery usage,
 * each as a tappable row with a status icon. The fragment hosts Compose inside its layout's
 * ComposeView. The rows come from the view model's permission and notification flows, plus one
 * battery row built here. onResume asks the view model to read all of these again from the system,
 * and the collected flows then recompose the list. onStart hides the bottom navigation of the
 * host, which must be SwyxMainActivity.
 */
package com.ixlalio.umc.settings.fragment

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.data.local.entity.SettingsAppControlItem
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.AppPermissionsAndUsageViewModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity

/**
 * Shows which permissions and notification settings the app has, and the battery usage; each entry
 * opens the matching system settings.
 */
class SettingsAppPermissionsAndUsageFragment : Fragment(R.layout.fragment_settings_coligo) {

    /**
     * Scoped to this fragment, so the lists live as long as the fragment and are refreshed by
     * onResume.
     */
    private val viewModel: AppPermissionsAndUsageViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            // The theme is fixed to the brand found under the build name "swyx".
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                val context = LocalContext.current
                // collectAsState recomposes the rows whenever the view model publishes refreshed
                // lists.
                val permissions by viewModel.permissions.collectAsState()
                val notifications by viewModel.notificationsPermissions.collectAsState()
                val textColor = AppTheme.colors.neutral.color900.value.toColor()
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppTheme.colors.surface.base.value.toColor())
                        .statusBarsPadding()
                        .verticalScroll(rememberScrollState())
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(
                            onClick = { findNavController().navigateUp() },
                            content = ComposableSingletonsSettingsAppPermissionsAndUsageFragmentKt.appPermissionsBackIcon
                        )
                        Text(stringResource(R.string.settings_app_permissions_and_usage), color = textColor, fontSize = 20.sp)
                    }
                    // One row per permission entry, in the order the view model lists them.
                    permissions.forEach { AppControlRow(viewModel, it) }
                    Text(
                        stringResource(R.string.notifications),
                        color = AppTheme.colors.neutral.color600.value.toColor(),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(start = 16.dp, top = 16.dp)
                    )
                    // Notification entries follow under their own small section heading.
                    notifications.forEach { AppControlRow(viewModel, it) }
                    // The battery row is built here rather than by the view model. Its enabled
                    // flag is the value stored by onResume, and a tap opens the battery settings
                    // with the composition's context.
                    AppControlRow(
                        viewModel,
                        SettingsAppControlItem(
                            title = R.string.settings_battery_usage,
                            description = R.string.settings_battery_usage_description,
                            isEssential = false,
                            isEnabled = viewModel.isUnrestrictedBatteryUsageAllowed.value,
                            onClick = { viewModel.openBatterySettings(context) }
                        )
                    )
                }
            }
        }
    }

    /**
     * The cast requires the host to be SwyxMainActivity; it hides the bottom navigation while this
     * page is started.
     */
    override fun onStart() {
        super.onStart()
        (activity as SwyxMainActivity).hideBottomNavigation()
    }

    /**
     * Permissions can change in the system settings while this screen is paused, so they are read
     * again on every resume.
     */
    override fun onResume() {
        super.onResume()
        val context = requireContext()
        // Each refresh reads the current state again through the given context.
        viewModel.refreshPermissions(context)
        viewModel.refreshNotificationsPermissions(context)
        viewModel.refreshPermissionsState(context)
        // The battery flag is computed from the context here and written into the view model's
        // state, which the battery row reads.
        viewModel.isUnrestrictedBatteryUsageAllowed.value = viewModel.isUnrestrictedBatteryUsageAllowed(context)
    }
}

@Composable
private fun AppControlRow(viewModel: AppPermissionsAndUsageViewModel, item: SettingsAppControlItem) {
    // The whole row is clickable and runs the item's onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = item.onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(item.title), color = AppTheme.colors.neutral.color900.value.toColor())
            // The description is a format string; item.args fill its placeholders in order.
            Text(
                stringResource(item.description, *item.args.toTypedArray()),
                color = AppTheme.colors.neutral.color600.value.toColor(),
                fontSize = 13.sp
            )
        }
        // The view model picks both the icon and its tint from the enabled and essential flags.
        Icon(
            imageVector = viewModel.getPermissionIcon(item.isEnabled, item.isEssential),
            contentDescription = null,
            tint = viewModel.getPermissionIconColor(item.isEnabled, item.isEssential)
        )
    }
    // A divider closes each row, including the last one.
    Divider(color = AppTheme.colors.neutral.color100.value.toColor())
}
