/*
 * Returns the activity's default view-model factory on each invocation; requireActivity throws
 * when the fragment is not attached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ColigoRecentFragmentActivityFactoryLambda6(
	private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {

	override fun invoke() =
	(fragment.requireActivity())
		.defaultViewModelProviderFactory
}
