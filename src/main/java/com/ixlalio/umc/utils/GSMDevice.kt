package com.ixlalio.umc.utils

/**
 * LinkingUtils.getGSMDevice returns only GSM or ANOTHER_DEVICE.
 */
enum class GSMDevice {
    GSM, //GSM is linked to this device
    GMS_ELSEWHERE, //GSM is linked but to another device
    ANOTHER_DEVICE //Another VoIP/data device is linked. GSM can't exist as it can't be linked elsewhere.
}
