/*
 * Returns the hosting activity's view-model store, scoping view models to the activity; throws
 * while unattached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ColigoRecentFragmentActivityStoreLambda1(
	private val fragment: Fragment,
) : () -> ViewModelStore {

	override fun invoke() =
		(fragment.requireActivity()).viewModelStore
}
