/*
 * Returns the producer's extras when a producer exists and yields non-null, otherwise the hosting
 * activity's defaults; requireActivity throws while detached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ColigoRecentFragmentActivityExtrasLambda11(
	private val extrasProducer: (() -> CreationExtras?)?,
	private val fragment: Fragment,
) : () -> CreationExtras {

	override fun invoke() =
	extrasProducer?.invoke()
		?: (fragment.requireActivity())
			.defaultViewModelCreationExtras
}
