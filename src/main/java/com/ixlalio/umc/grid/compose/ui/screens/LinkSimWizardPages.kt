/*
 * Pages of the wizard that links the user's mobile subscription to this device, all drawn by
 * WizardPage as a centred title, a body text, a full-width primary button and an optional text
 * button. Two top-level Compose states let code elsewhere decide where the wizard starts, and any
 * composable that reads them recomposes when they change. Only SimWizardPage2 does work. It reads
 * the stored subscription link, takes its first mobile subscription and asks the installation
 * manager to link it. It then calls onDone or shows the failure text.
 */
package com.ixlalio.umc.grid.compose.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galvevik.vera.R
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.base.PushCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.mapper.UmcInstallationMapper
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.utils.LinkingUtils

/** Set when another device holds the link of the mobile subscription: the wizard opens on the conflict page. */
var showConflictScreen by mutableStateOf(false)

/** Set when the user goes through the linking wizard from its first page. */
var startWizardFromBeginning by mutableStateOf(false)

/** Strategy of a link made by the wizard: calls to the mobile number go over the mobile network first. */
private const val LINK_STRATEGY = "gsm-first"

/**
 * Shared layout. enabled covers both buttons, and the secondary button with its spacer appears
 * only when secondaryLabel is given.
 */
@Composable
private fun WizardPage(
    title: String,
    text: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: () -> Unit = {},
    enabled: Boolean = true,
) = AppTheme(Brand.findBrandByBuildName("swyx")) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.h6, color = AppTheme.colors.neutral.color900.value.toColor())
        Spacer(Modifier.height(16.dp))
        Text(text, style = MaterialTheme.typography.body1, textAlign = TextAlign.Center,
            color = AppTheme.colors.neutral.color600.value.toColor())
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = onPrimary,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = AppTheme.colors.brand.color600.value.toColor(),
                contentColor = AppTheme.colors.neutral.color50.value.toColor(),
            ),
        ) { Text(primaryLabel) }
        if (secondaryLabel != null) {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onSecondary, enabled = enabled) {
                Text(secondaryLabel, color = AppTheme.colors.brand.color600.value.toColor())
            }
        }
    }
}

/** Shows which device the mobile subscription is linked to; onRetry goes on, onSkip leaves this page. */
@Composable
fun LinkSimCardWizardPage(linkedDevice: String, onRetry: () -> Unit, onSkip: () -> Unit) {
    // The device description is shown as the body text as it is; the primary button is labelled
    // next but calls onRetry.
    WizardPage(
        title = stringResource(R.string.wizard_linked_title),
        text = linkedDevice,
        primaryLabel = stringResource(R.string.next),
        onPrimary = onRetry,
        secondaryLabel = stringResource(R.string.wizard_skip),
        onSecondary = onSkip,
    )
}

/** Tells how calls reach this device once it is linked. */
@Composable
fun SimWizardPage1(onDone: () -> Unit) {
    WizardPage(
        title = stringResource(R.string.wizard_calls_title),
        text = stringResource(R.string.wizard_calls_text),
        primaryLabel = stringResource(R.string.next),
        onPrimary = onDone,
    )
}

/** Links the user's mobile subscription to this device; onDone follows a successful link. */
@Composable
fun SimWizardPage2(onSkip: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    // linking disables both buttons while the request runs, and failed swaps the body for the
    // failure text. Both live in remember, so they start false again if the page leaves
    // composition.
    var linking by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    WizardPage(
        title = stringResource(R.string.wizard_link_sim_title),
        text = stringResource(if (failed) R.string.wizard_link_failed else R.string.wizard_link_sim_text),
        primaryLabel = stringResource(R.string.wizard_link_device),
        onPrimary = {
            val msub = UmcInstallationMapper.mapMSubLink(
                DataStoreManager.getEncryptedStringSync("pref_sub_link", "")
            )?.response?.msubs?.firstOrNull()
            if (msub == null) {
                // A stored link that does not map, or one with no mobile subscription, ends here
                // without any request being made.
                failed = true
            } else {
                // Only the first mobile subscription of the stored link is used; any others are
                // ignored.
                linking = true
                // Both callbacks post to the main looper, so the state writes and onDone run on
                // the main thread whatever thread the grid answers on.
                val main = Handler(Looper.getMainLooper())
                GridProvider.INSTANCE.obtain(context).installationManager.link(
                    msub, LINK_STRATEGY, LinkingUtils.generateDeviceName(),
                    object : PushCallback {
                        override fun onSuccess() {
                            // Success clears linking before handing over to the next page.
                            main.post { linking = false; onDone() }
                        }

                        override fun onError(error: GridError?) {
                            // Any error, with or without a GridError, re-enables the buttons and
                            // shows the failure text; pressing the primary button again starts a
                            // new attempt.
                            main.post { linking = false; failed = true }
                        }
                    },
                )
            }
        },
        secondaryLabel = stringResource(R.string.wizard_skip),
        onSecondary = onSkip,
        enabled = !linking,
    )
}

/** Last page: the account is ready, onDone opens the app. */
@Composable
fun SimWizardPage3(onDone: () -> Unit) {
    WizardPage(
        title = stringResource(R.string.wizard_done_title),
        text = stringResource(R.string.wizard_done_text),
        primaryLabel = stringResource(R.string.wizard_continue),
        onPrimary = onDone,
    )
}
