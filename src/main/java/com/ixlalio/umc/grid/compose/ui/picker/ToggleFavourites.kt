/*
 * Flips the view model's favourites filter, reapplies user filtering with the new value, and then
 * closes the call menu.
 */
package com.ixlalio.umc.grid.compose.ui.picker

import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel

internal class ToggleFavourites(private val viewModel: ContactListViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.filterFavourites = !viewModel.filterFavourites

		viewModel.filterUsers()

		viewModel.closeCallMenu()
	}
}
