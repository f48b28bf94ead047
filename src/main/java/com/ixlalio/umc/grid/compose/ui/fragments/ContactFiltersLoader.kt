/*
 * Wraps ContactFilterViewModel.loadFilters in an object whose load method can be passed around or
 * called later.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.grid.compose.viewmodel.ContactFilterViewModel

internal class ContactFiltersLoader(private val viewModel : ContactFilterViewModel) {
  
  fun load() {
    viewModel.loadFilters()
  }
}
