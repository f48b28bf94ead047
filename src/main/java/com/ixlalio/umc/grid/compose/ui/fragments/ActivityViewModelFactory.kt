package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Returns the default [ViewModelProvider.Factory] of the fragment's [android.app.Activity].
 * @return a [ViewModelProvider.Factory]
 */

internal class ActivityViewModelFactory(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    /**
     * Resolved on each call; requireActivity throws IllegalStateException while the fragment is
     * unattached.
     */
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
