/*
 * Returns the hosting activity's default view-model factory on each call; requireActivity throws
 * while the fragment is unattached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ColigoRecentFragmentActivityFactoryLambda12(
	private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {

	override fun invoke() =
	(fragment.requireActivity())
		.defaultViewModelProviderFactory
}
