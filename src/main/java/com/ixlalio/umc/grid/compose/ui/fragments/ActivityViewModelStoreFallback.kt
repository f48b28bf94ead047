/*
 * Yields the host activity's ViewModelStore on each call, with the same body as
 * ActivityViewModelStoreDefault; requireActivity throws when detached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment

internal class ActivityViewModelStoreFallback(private val fragment : Fragment) : () -> androidx.lifecycle.ViewModelStore {
  
  override fun invoke() : androidx.lifecycle.ViewModelStore = fragment.requireActivity().viewModelStore
}
