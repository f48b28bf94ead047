/*
 * Reacts to a Boolean flow by refetching contacts and favourites when the flag turns true.
 */
package com.ixlalio.umc.swyx.fragment

import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.login.SwyxLoginManager
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkStateCollector<T>(
    private val fragment: SwyxSettingsForwardingFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Refetches only on a false-to-true change and with a known connector type; true after
        // true does nothing.
        if (value && !fragment.lastNetworkState && SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN) {
            fragment.viewModel.fetchAndCacheEmployeeContactsList()
            fragment.viewModel.fetchAndCacheCompanyContacts()
            fragment.favoritesViewModel.fetchFavourites()
        }

        // Stored on every emission, including false, so the next true counts as a change.
        fragment.lastNetworkState = value
    }
}
