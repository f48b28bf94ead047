/*
 * Forwards a profile to the recent view model's roster-user actions menu.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.galvevik.vera.grid.profile.Profile

internal fun ColigoRecentFragment.showProfileActions(profile: Profile) {
	recentViewModel.showActionsMenuForRosterUser(profile)
}
