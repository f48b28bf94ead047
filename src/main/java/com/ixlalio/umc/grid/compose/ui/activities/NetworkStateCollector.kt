/*
 * Copies each Boolean emitted by a collected flow into the login view model's networkStatus, so
 * the latest value wins.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import kotlinx.coroutines.flow.FlowCollector

class NetworkStateCollector(
    private val loginViewModel: LoginViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        loginViewModel.networkStatus = value
    }
}
