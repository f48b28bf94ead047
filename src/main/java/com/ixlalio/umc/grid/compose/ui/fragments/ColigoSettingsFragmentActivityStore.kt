/*
 * Returns the host activity's view-model store, so view models kept there are scoped to the
 * activity.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ColigoSettingsFragmentActivityStore(
    private val fragment: Fragment
) : () -> ViewModelStore {
    /**
     * Throws if the fragment is detached.
     */
    override fun invoke() = fragment.requireActivity().viewModelStore
}
