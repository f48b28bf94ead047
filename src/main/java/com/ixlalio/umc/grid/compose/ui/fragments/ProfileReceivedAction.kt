/*
 * Pulls the numbers and emails out of a received profile on the fragment, then reloads the profile
 * data from settings, in that order.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.galvevik.vera.grid.profile.Profile

internal class ProfileReceivedAction(
    private val fragment: ColigoProfileFragment,
    private val profile: Profile
) {
    suspend operator fun invoke() {
        fragment.getNumbersAndEmails(profile)
        fragment.viewModel.getProfileDataFromSettings(fragment.grid)
    }
}
