/*
 * Builds the action from the new-chat screen to the group setup screen, carrying the selected
 * users. Only the companion factory can create it, because both the class constructor and the
 * action type are private.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvevik.vera.R

class ColigoNewChatFragmentDirections private constructor() {
    private data class ActionColigoNewChatFragmentToColigoGroupSetupFragment(
        val users: Array<String>
    ) : NavDirections {
        override val actionId: Int = R.id.action_coligoNewChatFragment_to_coligoGroupSetupFragment

        @Suppress("CAST_NEVER_SUCCEEDS")
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putStringArray("users", this.users)
                return result
            }
    }

    companion object {
        fun actionColigoNewChatFragmentToColigoGroupSetupFragment(users: Array<String>):
                NavDirections = ActionColigoNewChatFragmentToColigoGroupSetupFragment(users)
    }
}
