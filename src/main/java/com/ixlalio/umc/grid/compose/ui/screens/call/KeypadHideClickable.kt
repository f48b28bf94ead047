/*
 * Builds a tap modifier that hides the keypad when CallControlViewModel reports it visible and
 * always closes the audio device chooser. It matches CallActionsClickable except that it leaves
 * isCallActionsButtonPressed unchanged, so pick between them by whether the call-actions pressed
 * state should be cleared.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallControlViewModel

class KeypadHideClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val callControlViewModel: CallControlViewModel,
) {

    fun modifier(): Modifier {
        return Modifier.composed(
            factory = {
                val interactionSource = remember { MutableInteractionSource() }
                clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClickLabel = onClickLabel,
                    role = role,
                    onClick = {
                        if (callControlViewModel.isKeyboardVisible) {
                            // Checked first so hideKeypad is called only while the keypad is
                            // showing; the chooser reset after it runs either way.
                            callControlViewModel.hideKeypad()
                        }
                        callControlViewModel.showAudioDeviceChooser = false
                    }
                )
            }
        )
    }
}
