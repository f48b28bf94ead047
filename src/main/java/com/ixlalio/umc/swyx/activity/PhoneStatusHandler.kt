/*
 * Maps a softphone status to AppearOfflineManager's calls-available flags and ignores any status
 * other than registered, error or unregistered.
 */
package com.ixlalio.umc.swyx.activity

import com.galvevik.vera.softphone.amsip.SoftphoneConstants
import com.ixlalio.umc.swyx.utils.AppearOfflineManager

internal class PhoneStatusHandler(private val phoneStatus: Int?) {
    fun run() {
        if (phoneStatus == SoftphoneConstants.PHONE_STATUS_REGISTERED || phoneStatus == SoftphoneConstants.PHONE_STATUS_ERROR || phoneStatus == SoftphoneConstants.PHONE_STATUS_UNREGISTERED) {
            // Only the registered status counts as available, so error and unregistered both give
            // false.
            val status = phoneStatus == SoftphoneConstants.PHONE_STATUS_REGISTERED
            AppearOfflineManager.callsAvailableOnThisDeviceState.value = status
            AppearOfflineManager.isLoading.value = false
            // The plain field is copied from the state so both hold the same value.
            AppearOfflineManager.callsAvailableOnThisDevice =
                AppearOfflineManager.callsAvailableOnThisDeviceState.value
        }
    }
}
