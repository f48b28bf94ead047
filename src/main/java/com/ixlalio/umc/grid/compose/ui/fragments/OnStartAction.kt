/*
 * Copies a snapshot of device, status, override and connection values into the fragment's view
 * model. Each list is cleared before it is refilled, so nothing from an earlier call lingers, and
 * each state holder is overwritten.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.galvevik.vera.R
import com.galvevik.vera.grid.ConnectionManager
import com.galvevik.vera.grid.model.alerter.AlerterDevice
import com.ixlalio.umc.utils.NetworkState

internal class OnStartAction(
    private val fragment: ColigoProfileFragment,
    private val devicesListValues: List<AlerterDevice>,
    private val reachDevices: List<String>,
    private val availableStatusValues: List<String>,
    private val activeStatusValue: String?,
    private val manualOverride: Boolean,
    private val statusOverrideExpireTime: String?,
    private val connectionState: ConnectionManager.ConnState?,
) {
    suspend operator fun invoke() {
        fragment.viewModel.availableDeviceListOverride.clear()
        fragment.viewModel.availableDeviceListOverride.addAll(devicesListValues)
        fragment.viewModel.devicesOverride.clear()
        fragment.viewModel.devicesOverride.addAll(reachDevices)
        fragment.viewModel.availableStatuses.clear()
        fragment.viewModel.availableStatuses.addAll(availableStatusValues)
        // Index 0 puts the system default status first, so given statuses [A, B] the list becomes
        // [default, A, B].
        fragment.viewModel.availableStatuses.add(
            0,
            fragment.getString(R.string.default_status_system)
        )
        // A null activeStatusValue throws NullPointerException, and by then the three lists above
        // have already been replaced.
        fragment.viewModel.activeStatus.value = activeStatusValue!!
        fragment.viewModel.manualOverride.value = manualOverride
        fragment.viewModel.statusOverrideExpireTime.value = statusOverrideExpireTime
        // A null connection state, or any state other than these three, falls through to the
        // timeout case.
        fragment.viewModel.networkState.value = when (connectionState) {
            ConnectionManager.ConnState.CONNECTED -> NetworkState.NETWORK_CONNECTED
            ConnectionManager.ConnState.CONNECTING -> NetworkState.NETWORK_CONNECTING
            ConnectionManager.ConnState.DISCONNECTED -> NetworkState.NETWORK_NO_CONNECTION
            else -> NetworkState.NETWORK_CONNECTION_TIMEOUT
        }
    }
}
