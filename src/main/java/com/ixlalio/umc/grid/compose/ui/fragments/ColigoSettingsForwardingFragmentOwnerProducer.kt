/*
 * Calls the wrapped owner producer afresh on each invocation, caching nothing itself.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.lifecycle.ViewModelStoreOwner

class ColigoSettingsForwardingFragmentOwnerProducer(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    override fun invoke() = ownerProducer()
}
