/*
 * Builds a tap modifier that closes the call screen's transient overlays through the shared
 * CallControlViewModel. On each tap it hides the keypad if it is shown, closes the audio device
 * chooser and clears the call-actions pressed flag.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallControlViewModel

class CallActionsClickable(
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
                            // The visibility check means hideKeypad runs only while the keypad is
                            // open; the two flags below are reset on every tap, whether or not the
                            // keypad was showing.
                            callControlViewModel.hideKeypad()
                        }
                        callControlViewModel.showAudioDeviceChooser = false
                        callControlViewModel.isCallActionsButtonPressed = false
                    }
                )
            }
        )
    }
}
