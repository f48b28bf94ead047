/*
 * Yields the host activity's default view-model factory, read again on every call.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ColigoSettingsFragmentActivityFactoryFallback(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    /**
     * Throws if the fragment has no activity yet.
     */
    override fun invoke() = fragment.requireActivity().defaultViewModelProviderFactory
}
