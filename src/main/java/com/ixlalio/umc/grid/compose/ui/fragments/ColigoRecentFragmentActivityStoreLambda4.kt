/*
 * Gives the hosting activity's view-model store, sharing view models across its fragments; throws
 * while unattached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ColigoRecentFragmentActivityStoreLambda4(
	private val fragment: Fragment,
) : () -> ViewModelStore {

	override fun invoke() =
		(fragment.requireActivity()).viewModelStore
}
