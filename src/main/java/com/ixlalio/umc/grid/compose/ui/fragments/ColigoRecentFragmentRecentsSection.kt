/*
 * Marks the bottom navigation's current section as recents through its view model.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel

internal fun ColigoRecentFragment.updateSectionToRecents() {
	bottomNavigationViewModel.updateCurrentSection(BottomNavigationViewModel.Section.RECENTS)
}
