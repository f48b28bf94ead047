/*
 * Supplies the default view model factory of the fragment's host activity.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProducer(private val fragment: Fragment): () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // The factory is looked up on each call, and requireActivity throws if the fragment is
        // detached.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
