/*
 * Returns the ViewModelStore of the lazily resolved owner; the first call forces ownerDelegate,
 * and later calls reuse that owner.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

@Suppress("UNCHECKED_CAST")
class ViewModelsStore(private val ownerDelegate:Lazy<ViewModelStoreOwner>):() -> ViewModelStore{

    override fun invoke(): ViewModelStore {
        return ownerDelegate.value.viewModelStore
    }

}
