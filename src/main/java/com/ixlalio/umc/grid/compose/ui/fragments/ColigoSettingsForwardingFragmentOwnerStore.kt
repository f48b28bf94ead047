/*
 * Returns the view-model store of the lazily held owner, resolving that owner on first call.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

class ColigoSettingsForwardingFragmentOwnerStore(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {
    override fun invoke() = ownerDelegate.value.viewModelStore
}
