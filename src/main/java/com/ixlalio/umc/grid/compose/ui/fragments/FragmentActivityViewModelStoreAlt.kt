/*
 * Does the same lookup as FragmentActivityViewModelStore: the host activity's view model store,
 * read on every call.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

public class FragmentActivityViewModelStoreAlt(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return this.fragment.requireActivity().viewModelStore
    }
}
