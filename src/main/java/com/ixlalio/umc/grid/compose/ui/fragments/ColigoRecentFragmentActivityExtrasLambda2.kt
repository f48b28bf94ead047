/*
 * Prefers the given producer's non-null extras; falls back to the hosting activity's default
 * creation extras, throwing when the fragment is detached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ColigoRecentFragmentActivityExtrasLambda2(
	private val extrasProducer: (() -> CreationExtras?)?,
	private val fragment: Fragment,
) : () -> CreationExtras {

	override fun invoke() =
	extrasProducer?.invoke()
		?: (fragment.requireActivity())
			.defaultViewModelCreationExtras
}
