/*
 * Turns a press gesture into navigation: each call asks the view model to open one fixed section
 * through the stored NavController.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import androidx.navigation.NavController
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel

class BottomNavigationItemOnPress(
    private val bottomNavigationViewModel: BottomNavigationViewModel,
    private val sectionName: BottomNavigationViewModel.Section,
    private val navController: NavController
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        // The press scope and offset are ignored, and the third argument is always null.
        bottomNavigationViewModel.navigateToSectionSection(sectionName, navController, null)
    }
}
