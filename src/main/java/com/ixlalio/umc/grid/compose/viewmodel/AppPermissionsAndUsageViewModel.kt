/*
 * Exposes the app's permission, notification and battery-optimization status to a settings UI as
 * StateFlow lists and Compose state, and opens the matching system settings screens. Each refresh
 * method rereads live system state through the is/are checks and replaces the whole list or flag.
 * Callers must therefore call them again, for example after returning from a settings screen, to
 * see any change. The isSmartMobile flavor flag, read once at construction, shapes every check: it
 * drops the phone and camera items, makes notifications non-essential and treats notifications and
 * battery as satisfied. The icon and colour helpers map an item's granted and critical flags to
 * its status visuals.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.Manifest
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.data.local.entity.SettingsAppControlItem
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umc.utils.common.managers.Permission

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppPermissionsAndUsageViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Backing flow for permissions; it stays empty until refreshPermissions runs.
     */
    private val _permissions = MutableStateFlow<List<SettingsAppControlItem>>(emptyList())
    var permissions: StateFlow<List<SettingsAppControlItem>> = _permissions

    /**
     * Holds the notification items and stays empty until refreshNotificationsPermissions runs; it
     * is public, so callers can also write it directly.
     */
    val _notificationsPermissions = MutableStateFlow<List<SettingsAppControlItem>>(emptyList())
    var notificationsPermissions: StateFlow<List<SettingsAppControlItem>> = _notificationsPermissions

    /**
     * Combined readiness flag, changed here only by refreshPermissionsState; it starts false, so
     * the UI shows not ready until the first refresh.
     */
    val notificationsAndPermissionsEnabled = mutableStateOf(false)
    val isUnrestrictedBatteryUsageAllowed =  mutableStateOf(false)

    /**
     * Flavor flag evaluated once when the view model is created; every list and check below
     * branches on it.
     */
    val isSmartMobile = FlavorHelper.isSmartMobileApp()

    /**
     * Rebuilds the list from current grant states, passing this instance so each item's checks and
     * click actions use this view model.
     */
    fun refreshPermissions(context: Context) {
        _permissions.value = buildPermissionsList(context, this)
    }

    fun refreshNotificationsPermissions(context: Context) {
        _notificationsPermissions.value = buildNotificationsPermissionsList(context, this)
    }

    /**
     * True only when permissions, notifications and battery all pass; on the smart-mobile flavor
     * the last two always pass, so the result reduces to the microphone grant.
     */
    fun refreshPermissionsState(context: Context) {
        notificationsAndPermissionsEnabled.value =
            allCriticalPermissionsEnabled(context) && allNotificationsEnabled(context) && isUnrestrictedBatteryUsageAllowed(context)
    }

    /**
     * Smart-mobile needs only the microphone; otherwise microphone and phone must both be granted,
     * the same two items marked essential in buildPermissionsList.
     */
    fun allCriticalPermissionsEnabled(context: Context): Boolean {
        return if (isSmartMobile) {
            isMicrophoneGranted(context)
        } else {
            isMicrophoneGranted(context) && isPhoneGranted(context)
        }
    }

    /**
     * Outside smart-mobile, both general and full-screen notifications must be on; the full-screen
     * check runs on every SDK level, while its list item is added only on API 34 and later.
     */
    fun allNotificationsEnabled(context: Context): Boolean {
        return if (isSmartMobile) {
            true
        } else {
            areAllNotificationsEnabled(context) && areFullScreenNotificationsEnabled(context)
        }
    }

    /**
     * Contacts and camera are never essential, and every item's click opens the same app details
     * screen rather than a per-permission prompt.
     */
    fun buildPermissionsList(context: Context, viewModel: AppPermissionsAndUsageViewModel): List<SettingsAppControlItem> {
        // The smart-mobile flavor shows only microphone and contacts, both non-essential.
        return if (isSmartMobile) {
            listOf(
                SettingsAppControlItem(
                    title = R.string.microphone,
                    description = R.string.microphone_description,
                    isEssential = false,
                    isEnabled = viewModel.isMicrophoneGranted(context),
                    onClick = { viewModel.openAppSettings(context) }
                ),
                SettingsAppControlItem(
                    title = R.string.contacts,
                    description = R.string.contact_description,
                    isEssential = false,
                    isEnabled = viewModel.isContactAccessGranted(context),
                    onClick = { viewModel.openAppSettings(context) }
                )
            )
        } else {
            // Other flavors add phone and camera, with microphone and phone marked essential.
            listOf(
                SettingsAppControlItem(
                    title = R.string.microphone,
                    description = R.string.microphone_description,
                    isEssential = true,
                    isEnabled = viewModel.isMicrophoneGranted(context),
                    onClick = { viewModel.openAppSettings(context) }
                ),
                SettingsAppControlItem(
                    title = R.string.phone,
                    description = R.string.phone_description,
                    isEssential = true,
                    isEnabled = viewModel.isPhoneGranted(context),
                    onClick = { viewModel.openAppSettings(context) }
                ),
                SettingsAppControlItem(
                    title = R.string.contacts,
                    description = R.string.contact_description,
                    isEssential = false,
                    isEnabled = viewModel.isContactAccessGranted(context),
                    onClick = { viewModel.openAppSettings(context) }
                ),
                SettingsAppControlItem(
                    title = R.string.camera,
                    description = R.string.camera_roll_description,
                    isEssential = false,
                    isEnabled = viewModel.isCameraAccessGranted(context),
                    onClick = { viewModel.openAppSettings(context) }
                )
            )
        }
    }

    fun buildNotificationsPermissionsList(context: Context, viewModel: AppPermissionsAndUsageViewModel): List<SettingsAppControlItem> {
        // The app's user-visible label is passed as an argument so the notification description
        // string can name the app.
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()

        // Each item is essential unless isSmartMobile is set.
        return buildList {
            add(
                SettingsAppControlItem(
                    title = R.string.notifications,
                    description = R.string.allow_all_notifications,
                    args = listOf(appName),
                    isEssential = !isSmartMobile,
                    isEnabled = viewModel.areAllNotificationsEnabled(context),
                    onClick = { viewModel.openNotificationSettings(context) }
                )
            )
            // The full-screen item is added only on API 34 (UPSIDE_DOWN_CAKE) and later, so older
            // devices get a one-item list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                add(
                    SettingsAppControlItem(
                        title = R.string.allow_full_screen_notif,
                        description = R.string.allow_full_screen_notif_description,
                        isEssential = !isSmartMobile,
                        isEnabled = viewModel.areFullScreenNotificationsEnabled(context),
                        onClick = { viewModel.openFullScreenNotificationSettings(context) }
                    )
                )
            }
        }
    }

    fun openAppSettings(context: Context) {
        // The package: URI limits the details screen to this app's own package.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
        }
        context.startActivity(intent)
    }

    fun openNotificationSettings(context: Context) {
        try {
            // EXTRA_APP_PACKAGE tells the system notification screen which app to show.
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.e("NotificationSettings error ${e.message}")
        }
    }

    fun openFullScreenNotificationSettings(context: Context) {
        Permission.openFullScreenNotificationSetting(context)
    }


    fun openBatterySettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            // NEW_TASK lets the screen start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            openAppSettings(context)
        }
    }

    /**
     * Checks only RECORD_AUDIO, through the compat helper.
     */
    fun isMicrophoneGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun isPhoneGranted(context: Context): Boolean = Permission.checkPhonePermission(context)

    fun isContactAccessGranted(context: Context): Boolean = Permission.checkContactsPermission(context)

    fun isCameraAccessGranted(context: Context): Boolean = Permission.checkCameraPermission(context)

    fun areAllNotificationsEnabled(context: Context): Boolean {
        // Reflects the app-level notification switch, not individual channels.
        val notificationManager = NotificationManagerCompat.from(context)
        return notificationManager.areNotificationsEnabled()
    }

    fun areFullScreenNotificationsEnabled(context: Context): Boolean {
        return Permission.canAppUseFullScreenIntents(context)
    }

    /**
     * Smart-mobile skips the check and reports allowed.
     */
    fun isUnrestrictedBatteryUsageAllowed(context: Context): Boolean {
        return if (isSmartMobile) {
            true
        } else {
            try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // True when the app is exempt from battery optimization, which is the unrestricted
                // state shown to the user.
                powerManager.isIgnoringBatteryOptimizations(context.packageName)
            } catch (e: Exception) {
                // Treated as allowed when the power state cannot be read
                true
            }
        }
    }

    /**
     * Granted takes precedence over critical: a granted essential item shows Check, an ungranted
     * essential one shows Warning, and any other ungranted one shows Info.
     */
    fun getPermissionIcon(isGranted: Boolean, isCritical: Boolean): ImageVector {
        return when {
            isGranted -> Icons.Default.Check
            isCritical -> Icons.Default.Warning
            else -> Icons.Default.Info
        }
    }

    /**
     * Follows the same order as getPermissionIcon; it must be called from composition because it
     * reads AppTheme colors.
     */
    @Composable
    fun getPermissionIconColor(isGranted: Boolean, isCritical: Boolean): Color {
        return when {
            isGranted -> AppTheme.colors.brand.color600.value.toColor()
            isCritical -> AppTheme.colors.system.colorError.main.value.toColor()
            else -> AppTheme.colors.neutral.color600.value.toColor()
        }
    }

}
