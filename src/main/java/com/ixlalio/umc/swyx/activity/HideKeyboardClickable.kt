/*
 * Adds a click handler with no press indication that hides the soft keyboard. If the activity's
 * view model reports its keypad as visible, the handler also closes that keypad. It is built with
 * composed, so each element using it gets its own interaction source.
 */
package com.ixlalio.umc.swyx.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role

internal fun Modifier.hideKeyboardClickable(
    enabled: Boolean,
    onClickLabel: String?,
    role: Role?,
    keyboardController: SoftwareKeyboardController?,
    activity: SwyxLoginActivity
): Modifier = composed {
    // The interaction source is remembered so it survives recomposition instead of being recreated
    // on every pass.
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = enabled,
        onClickLabel = onClickLabel,
        role = role,
        onClick = {
            // Keyboard verstecken (Compose)
            keyboardController?.hide()
            // Keypad im ViewModel schließen, falls es sichtbar ist
            if (activity.viewModel.isKeyboardVisible) {
                activity.viewModel.hideKeypad()
            }
        }
    )
}
