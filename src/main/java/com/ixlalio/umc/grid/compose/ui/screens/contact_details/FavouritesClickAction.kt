/*
 * Turns a favourites click into a no-argument lambda that passes the stored context to the view
 * model's handleFavouritesClicked.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import android.content.Context
import com.ixlalio.umc.grid.compose.viewmodel.ContactDetailsViewModel

class FavouritesClickAction(
    private val viewModel: ContactDetailsViewModel,
    private val context: Context) : () -> Unit {

    override fun invoke() {
        viewModel.handleFavouritesClicked(context)
    }
}
