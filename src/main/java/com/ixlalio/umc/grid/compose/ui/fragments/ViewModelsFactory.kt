/*
 * Picks the view-model factory for a lazily obtained owner: the owner's own default factory when
 * it has one, otherwise the fragment's default factory.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

@Suppress("UNCHECKED_CAST")
class ViewModelsFactory(private val fragment:Fragment, private val ownerDelegate:Lazy<ViewModelStoreOwner>):() -> ViewModelProvider.Factory{

    override fun invoke(): ViewModelProvider.Factory {
        // Reading ownerDelegate.value forces the owner; an owner without a default factory maps to
        // null, so the elvis operator falls back to the fragment.
        return ownerDelegate.value.let { owner ->
            when(owner){
                is HasDefaultViewModelProviderFactory -> {
                    owner.defaultViewModelProviderFactory
                }
                else -> null
            }
        } ?: fragment.defaultViewModelProviderFactory
    }

}
