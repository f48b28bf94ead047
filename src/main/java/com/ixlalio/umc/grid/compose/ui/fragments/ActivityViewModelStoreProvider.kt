/*
 * Returns the hosting activity's ViewModelStore, so view models obtained through it live at
 * activity scope; requireActivity throws when the fragment is detached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val fragment: Fragment) {
    operator fun invoke(): ViewModelStore =
        fragment.requireActivity().viewModelStore
}
