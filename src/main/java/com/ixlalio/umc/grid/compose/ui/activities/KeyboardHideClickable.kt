/*
 * Makes an element clickable without a ripple; a tap hides the system soft keyboard and, if the
 * view model reports it visible, the activity's own keypad.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role

@Composable
fun Modifier.KeyboardHideClickable(
    enabled: Boolean,
    onClickLabel: String?,
    role: Role?,
    keyboardController: SoftwareKeyboardController?,
    activity: ColigoLoginActivity,
): Modifier {
    // Remembered so the same interaction source is kept across recompositions of the element.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null, // This prevents the ripple effect
        enabled = enabled,
        onClickLabel = onClickLabel,
        role = role,
        onClick = {
            keyboardController?.hide()
            if (activity.viewModel.isKeyboardVisible) {
                activity.viewModel.hideKeypad()
            }
        },
    )
}
