/*
 * Draws a warning-coloured banner whose visibility comes entirely from AppearOfflineManager state
 * read during composition. The manager's feature flag, availability and loading flag decide
 * whether anything is drawn. The turn-on button runs the same three steps as the settings switch
 * does when it is switched on.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.utils.AppearOfflineManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Banner shown while calls are off on this device ("appear offline"), with a button that turns
 * them on again. Nothing is shown while calls are available.
 */
@Composable
fun AppearOfflineTile() {
    // With the feature flag off, the tile is never drawn, whatever the state values hold.
    if (!AppearOfflineManager.IS_APPEAR_OFFLINE_FEATURE_ENABLED) return
    val isLoading = AppearOfflineManager.isLoading.value
    // The banner is shown unless calls are available and nothing is loading. If calls are
    // available but loading is still true, the banner stays up with its spinner until loading
    // clears.
    if (AppearOfflineManager.callsAvailableOnThisDeviceState.value && !isLoading) return
    // The scope is remembered only after the early returns, so it exists only while the banner is
    // in the composition.
    val scope = rememberCoroutineScope()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.system.colorWarning.light.value.toColor())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.calls_on_this_device_off),
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            fontSize = 13.sp
        )
        Spacer(Modifier.width(8.dp))
        // While loading, the spinner replaces the button, so the registration cannot be started a
        // second time from here.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = AppTheme.colors.brand.color600.value.toColor(),
                strokeWidth = 2.dp
            )
        } else {
            TextButton(onClick = {
                AppearOfflineManager.setAndSaveAppearOfflinePreference(true)
                AppearOfflineManager.setLoading(true)
                // The registration waits for the SIP credentials, so it runs off the main thread.
                scope.launch(Dispatchers.IO) { AppearOfflineManager.enableAppCalls() }
            }) {
                Text(
                    text = stringResource(R.string.calls_on_this_device_turn_on),
                    color = AppTheme.colors.brand.color600.value.toColor()
                )
            }
        }
    }
}
