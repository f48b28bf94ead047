/*
 * Stores the linked device name, which may be null, and whether connection type settings are
 * available.
 */
package com.ixlalio.umc.grid.compose.viewmodel

internal fun updateLinkedDeviceName(
    model: MyProfileViewModel,
    name: String?,
    shouldShowConnectionTypeSettings: Boolean
) {
    model.linkedDeviceName = name
    model.connectionTypeAvailable = shouldShowConnectionTypeSettings
}
