/*
 * Returns the host activity's default view model factory; requireActivity throws if invoked while
 * the fragment is detached.
 */
package com.ixlalio.umc.settings.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactoryProducer(private val fragment: Fragment) : Function0<ViewModelProvider.Factory> {
	override operator fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
