/*
 * Yields producer extras if the producer is present and returns non-null, else the activity's
 * default extras; requireActivity throws while detached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ColigoRecentFragmentActivityExtrasLambda5(
	private val extrasProducer: (() -> CreationExtras?)?,
	private val fragment: Fragment,
) : () -> CreationExtras {

	override fun invoke() =
	extrasProducer?.invoke()
		?: (fragment.requireActivity())
			.defaultViewModelCreationExtras
}
