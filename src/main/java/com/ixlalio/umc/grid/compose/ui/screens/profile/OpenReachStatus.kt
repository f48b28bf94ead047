/*
 * Click handler that opens the reach status screen only when the view model lists more than one
 * available status and the captured network flag is true. With one status, the click is ignored.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import androidx.navigation.NavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel

internal class OpenReachStatus(private val viewModel: MyProfileViewModel, private val networkConnected: Boolean, private val navController: NavController) :
    Function0<Unit> {
    override fun invoke() {
        if (viewModel.availableStatuses.size > 1 && networkConnected) {
            navController.navigate(R.id.action_fragment_profile_to_fragment_reach_status)
        }
    }

}
