/*
 * Turns an element into a tap target for picking a Telecom call endpoint: each tap logs the
 * endpoint name and hands the stored call id and endpoint to the caller's callback, which does the
 * actual routing.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import androidx.core.telecom.CallEndpointCompat

class AudioRouteClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val callControlDevice: CallEndpointCompat,
    private val onAudioRouteClick: (String, CallEndpointCompat) -> Unit,
    private val callId: String,
) {
    /**
     * Composed defers the factory to each element the modifier is applied to, so the remembered
     * interaction source survives that element's recompositions; a null indication means taps draw
     * no ripple.
     */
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
                        Log.i("Telecom", "SelectedAudioDevice::" + callControlDevice.name)
                        onAudioRouteClick.invoke(callId, callControlDevice)
                    }
                )
            }
        )
    }
}
