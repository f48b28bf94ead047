/*
 * Supplies creation extras from the caller's producer if given, else from the owner's defaults,
 * else an empty set.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

class ColigoSettingsForwardingFragmentOwnerExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    /**
     * Reading ownerDelegate.value resolves the lazy owner on first use; an owner without defaults
     * yields CreationExtras.Empty.
     */
    override fun invoke() = extrasProducer?.invoke() ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
}
