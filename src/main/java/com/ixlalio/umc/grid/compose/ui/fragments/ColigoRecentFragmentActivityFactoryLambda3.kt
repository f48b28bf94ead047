/*
 * Supplies the hosting activity's default view-model factory, read fresh per call; throws if the
 * fragment has no activity.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ColigoRecentFragmentActivityFactoryLambda3(
	private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {

	override fun invoke() =
	(fragment.requireActivity())
		.defaultViewModelProviderFactory
}
