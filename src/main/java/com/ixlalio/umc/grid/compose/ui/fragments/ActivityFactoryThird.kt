/*
 * Yields the host activity's default ViewModelProvider.Factory on each call; requireActivity
 * throws if the fragment is not attached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class ActivityFactoryThird(private val fragment:Fragment):() -> ViewModelProvider.Factory{

    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }

}
