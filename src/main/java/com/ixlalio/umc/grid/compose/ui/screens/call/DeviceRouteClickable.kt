/*
 * Builds a tap modifier for one entry in the audio device chooser. A tap switches the audio route
 * through AudioManagerProvider according to the device's mode, then asks CallControlViewModel to
 * refresh the speaker button and closes the chooser. As in the other clickables, the composed
 * factory remembers one interaction source per element and suppresses the ripple.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import com.ixlalio.umc.audio.AudioManagerProvider
import com.ixlalio.umc.audio.CallControlDevice
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallControlViewModel

class DeviceRouteClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val callControlDevice: CallControlDevice,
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
                        // Device modes: 1 = headset, 2 = speakerphone, 3 = bluetooth
                        when (callControlDevice.mode) {
                            // A mode outside 1 to 3 matches no branch, so the route stays as it
                            // was, yet the speaker button state is still refreshed and the chooser
                            // still closed.
                            1 -> AudioManagerProvider.switchToHeadSet()
                            2 -> AudioManagerProvider.switchToSpeakerphone()
                            3 -> AudioManagerProvider.switchToBluetooth()
                        }
                        callControlViewModel.updateSpeakerButtonState()
                        callControlViewModel.showAudioDeviceChooser = false
                    }
                )
            }
        )
    }
}
