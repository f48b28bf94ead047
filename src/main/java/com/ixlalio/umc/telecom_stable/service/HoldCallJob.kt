/*
 * Holds a call by marking its stored data INACTIVE, refreshing its notification with that copy,
 * and then asking PhoneControls for a telecom hold.
 */
package com.ixlalio.umc.telecom_stable.service

import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.telecom_stable.model.TCallState

/**
 * Handles holding the call.
 */
internal fun TelecomVoipService.holdCallJob(notificationId: String) {
    updateCallDataInternal(notificationId) { data ->
        data.copy(callState = TCallState.INACTIVE).also {
            // The notification is built from the updated copy, so it shows INACTIVE.
            mCallNotificationManager.showOrUpdateCallNotification(it)
        }
    }
    PhoneControls.getInstance().telecomHold(notificationId)
}
