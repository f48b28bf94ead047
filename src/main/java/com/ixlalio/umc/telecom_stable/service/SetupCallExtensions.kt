/*
 * Sets up the extensions for one call, storing them in a shared holder. Once the call scope is
 * active, it starts call monitoring and action handling as two coroutines in that scope.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log

import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.extensions.ExtensionInitializationScope

import com.ixlalio.umc.telecom_stable.model.InitializedExtensionsHolder

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

/**
 * Sets up and manages call extensions for call controls.
 */
internal fun TelecomVoipService.setupCallExtensions(
    scope: ExtensionInitializationScope,
    holder: Ref.ObjectRef<InitializedExtensionsHolder?>,
    notificationId: String,
    callAttributes: CallAttributesCompat,
    callActions: TelecomVoipService.CallActions
) {
    // This is filled before onCall is registered, so the monitoring coroutine can read the
    // initialized extensions from holder.element.
    holder.element = initializeExtensions(notificationId, loadAllExtensionSettings(), scope)

    scope.onCall {
        Log.d("TelecomStable_Service", "[$notificationId] CallControlScope active")

        launch {
            initializeAndMonitorCall(
                this@onCall, notificationId, callAttributes, holder.element
            )
        }

        // A separate launch lets action handling run alongside monitoring instead of waiting for
        // it to finish.
        launch { handleCallActions(notificationId, callActions, this@onCall) }
    }
}
