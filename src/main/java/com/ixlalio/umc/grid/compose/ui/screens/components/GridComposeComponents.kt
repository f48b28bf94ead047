/*
 * Renders a tappable caller ID row in Compose: a fixed label, then the chosen value taken from a
 * ReachOverridesModel. Tapping anywhere on the full-width column calls the supplied callback with
 * no ripple. The composable keeps no state of its own, so the caller must pass a new model to
 * change the shown text.
 */
package com.ixlalio.umc.grid.compose.ui.screens.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevik.vera.R
import com.galvevik.vera.grid.reach.ReachOverridesModel
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.ixlalio.umc.grid.compose.ui.components.noRippleClickable
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

@Composable
fun ReachCallerIDChooser(onChooserClicked: () -> Unit, selectedCallerID: ReachOverridesModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable {
                onChooserClicked()
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.caller_id) + ": ",
                color = AppTheme.colors.neutral.color900.value.toColor(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = if (selectedCallerID.callerIdSuppressedOverride) {
                    stringResource(R.string.hidden)
                } else {
                    // The override is compared with the literal text "null", not a Kotlin null, so
                    // only that exact string selects the default label.
                    if (selectedCallerID.callerIdOverride == "null") {
                        stringResource(R.string.swyx_presence_default)
                    } else {
                        // Any other override is formatted by PhonebookUtils.getE164Number with the
                        // current context and true. The !! makes a null result throw during
                        // composition.
                        PhonebookUtils.getE164Number(selectedCallerID.callerIdOverride, LocalContext.current, true)!!
                    }
                },
                color = AppTheme.colors.brand.color600.value.toColor(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
