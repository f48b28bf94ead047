/*
 * Returns the host activity's ViewModelStore, so view models kept there outlive this fragment.
 */
package com.ixlalio.umc.settings.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProducer(private val fragment: Fragment) : Function0<ViewModelStore> {
	override operator fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
