/*
 * Reloads the profile data from settings into the view model, using the fragment's grid.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

internal class ProfileConnectedAction(
    private val fragment: ColigoProfileFragment
) {
    suspend operator fun invoke() {
        fragment.viewModel.getProfileDataFromSettings(fragment.grid)
    }
}
