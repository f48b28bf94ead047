/*
 * Handles back presses by finishing the activity at the graph's start destination and popping the
 * navigation back stack everywhere else.
 */
package com.ixlalio.umc.swyx.activity

import androidx.activity.OnBackPressedCallback
import androidx.navigation.NavController

internal class BackPressCallback(
    private val navController: NavController,
    private val activity: SwyxMainActivity
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (navController.currentDestination?.id == navController.graph.startDestinationId) {
            // we're at the start, close the app
            activity.finish()
        } else {
            // popBackStack returns false when nothing was popped, so the activity finishes rather
            // than ignoring the press.
            if (!navController.popBackStack()) activity.finish()
        }
    }
}
