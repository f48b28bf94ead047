/*
 * Flow collector that copies every emitted Boolean into the login view model's networkStatus
 * property, so it holds the most recent value.
 */
package com.ixlalio.umc.swyx.activity

import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import kotlinx.coroutines.flow.FlowCollector

class SwyxLoginActivityNetworkStateCollector<T>(
    private val loginViewModel: LoginViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        loginViewModel.networkStatus = value
    }
}
