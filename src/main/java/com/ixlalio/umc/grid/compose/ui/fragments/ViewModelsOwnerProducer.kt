/*
 * Adapts a producer lambda into a named function class; each invoke calls the producer again, so
 * nothing is cached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.lifecycle.ViewModelStoreOwner

@Suppress("UNCHECKED_CAST")
class ViewModelsOwnerProducer(private val ownerProducer:() -> ViewModelStoreOwner):() -> ViewModelStoreOwner {

    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer.invoke()
    }

}
