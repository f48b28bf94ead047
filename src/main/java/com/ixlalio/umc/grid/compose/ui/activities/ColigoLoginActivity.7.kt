package com.ixlalio.umc.grid.compose.ui.activities

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.utils.common.managers.Permission

class ColigoLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    /**
     * Dialogs LoginDialogHost can show, one at a time.
     */
    private enum class LoginDialog {
        BOOT_PERMISSIONS,
        PERMISSION_DENIED,
        MISSING_MOBILE_SUBSCRIPTION,
        STORAGE_CHANGE_INFO,
    }

    private var showDialog = false

    // #region Dialogs

    @Composable
    private fun GetLogAction(onClick: () -> Unit) {
        Row(
            // Whole row is clickable and runs onClick
            modifier = Modifier.composed {
                Modifier.clickable(enabled = true, onClickLabel = null, role = null, onClick = onClick)
            },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No contentDescription, since the Text next to it already gives the label.
            Icon(
                painter = painterResource(R.drawable.icon_ai_document),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppTheme.colors.neutral.color600.value.toColor()
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Get log",
                color = AppTheme.colors.neutral.color600.value.toColor(),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.body1
            )
        }
    }

    @Composable
    private fun LoginDialogHost() {
        // A single activeDialog value means at most one login dialog shows at a time; null shows
        // none.
        when (activeDialog) {
            null -> Unit
            LoginDialog.BOOT_PERMISSIONS -> BootPermissionsDialog()
            LoginDialog.PERMISSION_DENIED -> PermissionDeniedDialog()
            LoginDialog.MISSING_MOBILE_SUBSCRIPTION -> MissingMobileSubscriptionDialog()
            LoginDialog.STORAGE_CHANGE_INFO -> StorageChangeInfoDialog()
        }
    }

    @Composable
    private fun BootPermissionsDialog() {
        // The app name fills the placeholder in both texts, which are joined with a newline into
        // one message.
        val appName = stringResource(R.string.application_name)
        AppAlertDialog(
            title = stringResource(R.string.modal_boot_permissions),
            text = stringResource(R.string.modal_boot_permissions_text, appName) +
                "\n" +
                stringResource(R.string.modal_bluetooth_permissions_text, appName),
            confirmButtonLabel = stringResource(R.string.local_contacts_disclosure_confirm),
            onConfirm = remember(this) {
                {
                    // Confirm and dismiss both clear the dialog and request the same boot
                    // permissions, so either button moves on to the system prompt.
                    activeDialog = null
                    Permission.requestBootPermissions(this@ColigoLoginActivity)
                }
            },
            dismissButtonLabel = stringResource(R.string.local_contacts_disclosure_cancel),
            onDismiss = remember(this) {
                {
                    // Same as confirm: declining here still triggers the permission request.
                    activeDialog = null
                    Permission.requestBootPermissions(this@ColigoLoginActivity)
                }
            },
            dismissOnClickOutside = false
        )
    }

    @Composable
    private fun PermissionDeniedDialog() {
        AppAlertDialog(
            text = stringResource(R.string.permission_critical_text),
            confirmButtonLabel = stringResource(R.string.permission_critical_ok),
            onConfirm = remember(this) {
                {
                    // Both buttons clear activeDialog and showDialog before leaving, so the dialog
                    // is not shown again when the user comes back.
                    activeDialog = null
                    showDialog = false
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // Uri.fromParts yields "package:" plus this app's package name, which
                        // ACTION_APPLICATION_DETAILS_SETTINGS needs to open this app's own
                        // settings page.
                        data = Uri.fromParts("package", packageName, null)
                    }.also(::startActivity)
                }
            },
            dismissButtonLabel = stringResource(R.string.permission_critical_cancel),
            onDismiss = remember(this) {
                {
                    activeDialog = null
                    showDialog = false
                    // Declining here leaves without the permission and ends the activity instead
                    // of continuing the login.
                    finish()
                }
            },
            dismissOnClickOutside = false
        )
    }

    // #endregion
}
