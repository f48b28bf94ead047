/*
 * Yields the host activity's ViewModelStore, which scopes view models to the activity instead of
 * this fragment; it fails if the fragment is detached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

@Suppress("UNCHECKED_CAST")
class ActivityStoreSecond(private val fragment:Fragment):() -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }

}
