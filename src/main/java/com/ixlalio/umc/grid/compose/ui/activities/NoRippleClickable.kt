/*
 * Wraps clickable with no indication, so taps fire onClick without a ripple while enabled, label
 * and role still pass through as given.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

// Clickable without ripple indication
@Composable
fun Modifier.NoRippleClickable(
    enabled: Boolean,
    onClickLabel: String?,
    role: Role?,
    onClick: () -> Unit,
): Modifier {
    // Remembered so one interaction source is reused across recompositions instead of a new one
    // each time.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClickLabel = onClickLabel,
        role = role,
        onClick = { onClick() },
    )
}
