/*
 * Yields the activity's view-model store so view models live at activity scope; throws when
 * detached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ColigoRecentFragmentActivityStoreLambda10(
	private val fragment: Fragment,
) : () -> ViewModelStore {

	override fun invoke() =
		(fragment.requireActivity()).viewModelStore
}
