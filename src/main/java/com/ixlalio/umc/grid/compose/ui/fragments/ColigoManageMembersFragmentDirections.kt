/*
 * Supplies the one navigation action from the manage-members screen to the add-member screen; it
 * passes no arguments, only the action id.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

class ColigoManageMembersFragmentDirections private constructor() {
    companion object {
        fun actionColigoManageMembersFragmentToColigoChatAddMemberFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_coligoManageMembersFragment_to_coligoChatAddMemberFragment)
    }
}
