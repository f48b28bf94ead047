/*
 * Delegates straight to loadFilters on the given contact filter view model.
 */
package com.ixlalio.umc.swyx.fragment

import com.ixlalio.umc.grid.compose.viewmodel.ContactFilterViewModel

internal fun loadContactFilters(viewModel: ContactFilterViewModel) {
    viewModel.loadFilters()
}
