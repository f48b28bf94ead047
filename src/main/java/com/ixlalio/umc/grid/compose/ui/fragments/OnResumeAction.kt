/*
 * Reloads profile data from settings, then refreshes the caller ID, both against the fragment's
 * grid and one after the other.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.grid.compose.viewmodel.refreshCallerId

internal class OnResumeAction(private val fragment: ColigoProfileFragment) {
    suspend operator fun invoke() {
        fragment.viewModel.getProfileDataFromSettings(fragment.grid)
        fragment.viewModel.refreshCallerId(fragment.grid)
    }
}
