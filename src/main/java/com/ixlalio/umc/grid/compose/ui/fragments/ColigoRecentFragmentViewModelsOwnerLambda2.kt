/*
 * Delegates each call to the wrapped owner producer, returning whatever owner it yields.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.lifecycle.ViewModelStoreOwner

class ColigoRecentFragmentViewModelsOwnerLambda2(
	private val ownerProducer: () -> ViewModelStoreOwner,
) : () -> ViewModelStoreOwner {

	override fun invoke() = ownerProducer()
}
