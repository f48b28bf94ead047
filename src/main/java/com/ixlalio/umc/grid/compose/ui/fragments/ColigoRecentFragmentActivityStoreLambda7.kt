/*
 * Returns the activity's view-model store, so view models follow activity scope; requireActivity
 * throws when detached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ColigoRecentFragmentActivityStoreLambda7(
	private val fragment: Fragment,
) : () -> ViewModelStore {

	override fun invoke() =
		(fragment.requireActivity()).viewModelStore
}
