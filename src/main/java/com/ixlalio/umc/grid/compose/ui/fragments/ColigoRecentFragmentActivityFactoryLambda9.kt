/*
 * Looks up the hosting activity's default view-model factory on every call; throws if the fragment
 * is detached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ColigoRecentFragmentActivityFactoryLambda9(
	private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {

	override fun invoke() =
	(fragment.requireActivity())
		.defaultViewModelProviderFactory
}
