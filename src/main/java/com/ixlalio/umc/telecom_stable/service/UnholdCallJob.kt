/*
 * Resumes a held call by marking its stored data ACTIVE again, refreshing its notification, and
 * then asking PhoneControls for a telecom unhold.
 */
package com.ixlalio.umc.telecom_stable.service

import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.telecom_stable.model.TCallState

/**
 * Handles unholding the call.
 */
internal fun TelecomVoipService.unholdCallJob(notificationId: String) {
    updateCallDataInternal(notificationId) { data ->
        data.copy(callState = TCallState.ACTIVE).also {
            // The notification uses the updated copy, so it shows ACTIVE.
            mCallNotificationManager.showOrUpdateCallNotification(it)
        }
    }
    PhoneControls.getInstance().telecomUnhold(notificationId)
}
