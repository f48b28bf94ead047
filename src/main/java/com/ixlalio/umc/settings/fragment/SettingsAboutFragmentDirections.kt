/*
 * Builds the navigation action from the About settings screen to ColigoHiddenSettingsFragment.
 */
package com.ixlalio.umc.settings.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

class SettingsAboutFragmentDirections private constructor() {
    companion object {
        /**
         * The action takes no arguments, so the action id alone is enough.
         */
        fun actionFragmentSettingsAboutToColigoHiddenSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_fragment_settings_about_to_coligoHiddenSettingsFragment)
    }
}
