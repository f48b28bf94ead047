/*
 * Disconnects a call by first recording the disconnect and its cause in the service, then asking
 * PhoneControls to disconnect it.
 */
package com.ixlalio.umc.telecom_stable.service

import android.telecom.DisconnectCause

import com.ixlalio.umc.calls.PhoneControls

internal fun TelecomVoipService.disconnectCallJob(notificationId: String, cause: DisconnectCause) {
    handleCallDisconnectedInternal(notificationId, cause)
    PhoneControls.getInstance().disconnect(notificationId)
}
