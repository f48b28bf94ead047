/*
 * Yields the host activity's ViewModelStore, so models created through it are shared with the
 * activity and outlive the fragment.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment

internal class ActivityViewModelStoreDefault(private val fragment : Fragment) : () -> androidx.lifecycle.ViewModelStore {
  
  override fun invoke() : androidx.lifecycle.ViewModelStore = fragment.requireActivity().viewModelStore
}
