/*
 * Returns the producer's extras when available and non-null, otherwise the hosting activity's
 * default creation extras; detached fragments make requireActivity throw.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ColigoRecentFragmentActivityExtrasLambda8(
	private val extrasProducer: (() -> CreationExtras?)?,
	private val fragment: Fragment,
) : () -> CreationExtras {

	override fun invoke() =
	extrasProducer?.invoke()
		?: (fragment.requireActivity())
			.defaultViewModelCreationExtras
}
