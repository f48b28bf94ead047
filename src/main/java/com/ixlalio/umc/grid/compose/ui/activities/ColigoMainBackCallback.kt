/*
 * Handles system back for the main activity. It pops the navigation back stack until the graph's
 * start destination is reached, and back on that destination finishes the activity.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.OnBackPressedCallback
import androidx.navigation.NavController

class ColigoMainBackCallback(
    private val navController: NavController,
    private val activity: ColigoMainActivity
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        val currentId = navController.currentDestination?.id
        val startId = navController.graph.startDestinationId
        // A null current destination never equals the start id, so a pop is tried. If the pop
        // fails, the activity is also finished.
        if (currentId != startId) {
            if (!navController.popBackStack()) {
                activity.finish()
            }
        } else {
            activity.finish()
        }
    }
}
