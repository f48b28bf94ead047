/*
 * Click handler that opens the caller ID settings screen through the nav controller only if
 * networkConnected was true when it was built. Otherwise the click does nothing.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import androidx.navigation.NavController
import com.galvevik.vera.R

internal class OpenCallerIdSettings(private val networkConnected: Boolean, private val navController: NavController) :
    Function0<Unit> {
    override fun invoke() {
        if (networkConnected) {
            navController.navigate(R.id.action_fragment_profile_to_fragment_settings_caller_id)
        }
    }

}
