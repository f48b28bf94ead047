/*
 * Provides the hosting activity's ViewModelStore, so view models can be shared at activity scope.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProducer(private val fragment: Fragment) :
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        // requireActivity throws unless the fragment is attached.
        return fragment.requireActivity().viewModelStore
    }
}
