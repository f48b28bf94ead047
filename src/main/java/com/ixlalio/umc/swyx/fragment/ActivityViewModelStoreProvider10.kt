/*
 * Supplies the host activity's ViewModelStore, looked up anew on each invoke, so scoped view
 * models outlive the fragment.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider10(private val fragment: Fragment) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
