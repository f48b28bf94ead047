/*
 * Renders one audio-route row of a lazy list. It looks up the endpoint by index and passes that
 * endpoint, the current endpoint, the call ID and the click callback to TelecomAudioDeviceItem.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.core.telecom.CallEndpointCompat

class TelecomAudioDeviceItemContent(
    private val items: List<CallEndpointCompat>,
    private val current: CallEndpointCompat?,
    private val callID: String,
    private val onAudioRouteClick: (String, CallEndpointCompat) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val audioDeviceCompat = items[index]
        TelecomAudioDeviceItem(current, audioDeviceCompat, callID, onAudioRouteClick)
    }

}
