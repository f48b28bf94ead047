/*
 * Returned from a DisposableEffect, it unregisters the given destination-change listener from the
 * nav controller when the effect leaves composition.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class NavigationListenerDisposable(
    private val navController: NavHostController,
    private val listener: NavController.OnDestinationChangedListener,
) : DisposableEffectResult {
    override fun dispose() {
        navController.removeOnDestinationChangedListener(listener)
    }
}
