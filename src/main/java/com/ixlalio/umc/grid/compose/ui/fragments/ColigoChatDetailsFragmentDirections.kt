/*
 * Builds NavDirections for the two navigation actions that leave the chat details screen. Each one
 * carries only an action id and no arguments.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

/**
 * The constructor is private, so callers use only the companion's factory functions.
 */
class ColigoChatDetailsFragmentDirections private constructor() {
  companion object {
    fun actionColigoChatDetailsFragmentToColigoManageMembersFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_coligoChatDetailsFragment_to_coligoManageMembersFragment)

    fun actionColigoChatDetailsFragmentToColigoChatAddMemberFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_coligoChatDetailsFragment_to_coligoChatAddMemberFragment)
  }
}
