/*
 * Returns the same captured fragment on every call, with no other work.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment

class ColigoRecentFragmentViewModelsFragmentLambda1(
	private val fragment: Fragment,
) : () -> Fragment {

	override fun invoke() = fragment
}
