/*
 * Returns the host activity's default ViewModel factory, looked up on each call, so it throws if
 * the fragment is not attached.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment

internal class ActivityViewModelFactoryDefault(private val fragment : Fragment) : () -> androidx.lifecycle.ViewModelProvider.Factory {
  
  override fun invoke() : androidx.lifecycle.ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
