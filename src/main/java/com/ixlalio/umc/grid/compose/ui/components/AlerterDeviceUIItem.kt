/*
 * Pairs an alerter device with the display type that supplies its label and icon.
 */
package com.ixlalio.umc.grid.compose.ui.components

import com.galvevik.vera.grid.model.alerter.AlerterDevice

data class AlerterDeviceUIItem(
    val alerterDeviceDisplayType: AlerterDeviceDisplayType,
    val alerterDevice: AlerterDevice
)
