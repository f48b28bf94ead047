/*
 * Each entry pairs a device type string with string and drawable resource ids used to label an
 * alerter device.
 */
package com.ixlalio.umc.grid.compose.ui.components

import com.galvevik.vera.R

enum class AlerterDeviceDisplayType(val type: String, val displayName: Int, val icon: Int) {
    MOBILE("mobile", R.string.phone_number_mobile, R.drawable.mobile),
    DESKTOP_APP("softphone", R.string.desktop, R.drawable.devices),
    DESK_PHONE("fixed", R.string.deskphone, R.drawable.deskphone)
}
