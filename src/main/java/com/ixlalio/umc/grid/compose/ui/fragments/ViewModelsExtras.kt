/*
 * Resolves CreationExtras for a view model in this order: the producer's result first, then the
 * lazily obtained owner's default extras, then an empty set.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

@Suppress("UNCHECKED_CAST")
class ViewModelsExtras(private val extrasProducer: (() -> CreationExtras?)?, private val ownerDelegate:Lazy<ViewModelStoreOwner>): () -> CreationExtras {

    override fun invoke(): CreationExtras {
        // The owner Lazy is forced only when the producer is absent or returns null.
        return extrasProducer?.invoke() ?: ownerDelegate.value.let { owner ->
            when(owner){
                is HasDefaultViewModelProviderFactory -> {
                    owner.defaultViewModelCreationExtras
                }
                else -> CreationExtras.Empty
            }
        }
    }

}
