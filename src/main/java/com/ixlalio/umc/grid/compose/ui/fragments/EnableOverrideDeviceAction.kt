/*
 * Hands a fixed list of device identifiers to the grid's reach manager as its override devices.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

internal class EnableOverrideDeviceAction(
    private val fragment: ColigoProfileFragment,
    private val devices: ArrayList<String>
) {
    suspend operator fun invoke() {
        fragment.grid.reachManager.setOverrideDevices(devices)
    }
}
