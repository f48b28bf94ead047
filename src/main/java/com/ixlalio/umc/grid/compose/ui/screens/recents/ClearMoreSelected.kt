/*
 * A callback that sets the view model's moreSelected flag to false on each call.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel

class ClearMoreSelected(
    private val viewModel: RecentViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.moreSelected.value = false
    }
}
