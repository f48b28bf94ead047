/*
 * Copies linking and connection-type values onto the view model's fields in one call.
 */
package com.ixlalio.umc.grid.compose.viewmodel

internal fun MyProfileViewModel.applyConnectionType(
    linkingAvailable: Boolean,
    deviceName: String,
    connectionTypeAvailable: Boolean,
    strategy: String?,
) {
    this.linkingAvailable = linkingAvailable
    linkedDeviceName = deviceName
    this.connectionTypeAvailable = connectionTypeAvailable
    // A null strategy keeps the current connection type.
    if (strategy != null) {
        connectionType = strategy
    }
}
