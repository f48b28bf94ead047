/*
 * Returns the store of the lazily resolved owner; the first call forces the lazy delegate's
 * initializer.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ColigoRecentFragmentViewModelsStoreLambda3(
	private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelStore {

	override fun invoke() = ownerDelegate.value.viewModelStore
}
