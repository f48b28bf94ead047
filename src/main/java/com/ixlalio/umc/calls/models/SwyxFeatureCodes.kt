/*
 * Enum that pairs each feature with the code string to dial.
 */
package com.ixlalio.umc.calls.models

enum class SwyxFeatureCodes(val featureCode: String) {
    DEVICE_TRANSFER("##70*")
}
