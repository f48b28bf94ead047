/*
 * Starts a background collection of the manager's participant list and applies each emitted list
 * to the extension holder and the service.
 */
package com.ixlalio.umc.telecom_stable.service

import com.ixlalio.umc.telecom_stable.ParticipantsExtensionManager
import com.ixlalio.umc.telecom_stable.model.InitializedExtensionsHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal fun observeParticipants(
    manager: ParticipantsExtensionManager,
    holder: InitializedExtensionsHolder,
    service: TelecomVoipService,
    callId: String,
    scope: CoroutineScope
) {
    // launchIn returns at once, and the collection runs until the given scope is cancelled.
    manager.participants
        .onEach { updateParticipantsState(holder, service, callId, it) }
        .launchIn(scope)
}
