package com.ixlalio.umc.swyx.activity

import com.ixlalio.umc.swyx.utils.AppearOfflineManager

internal class PhoneStatusHandler(private val phoneStatus: Int?) {
    fun run() {
        // Other values, including null, leave the state untouched.
        if (phoneStatus == 1 || phoneStatus == 99 || phoneStatus == 2) {
            // Only 1 counts as available; 99 and 2 both mean unavailable.
            val status = phoneStatus == 1
            AppearOfflineManager.callsAvailableOnThisDeviceState.value = status
            AppearOfflineManager.isLoading.value = false
            AppearOfflineManager.callsAvailableOnThisDevice =
                AppearOfflineManager.callsAvailableOnThisDeviceState.value
        }
    }
}
