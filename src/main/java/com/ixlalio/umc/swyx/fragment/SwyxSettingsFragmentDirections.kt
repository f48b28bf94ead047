/*
 * Builds NavDirections for the three actions leaving the settings screen: about, telecom, and app
 * permissions and usage. Each is argument-free and built only through the companion, because the
 * constructor is private.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

class SwyxSettingsFragmentDirections private constructor() {
  companion object {
    /**
     * Each function returns a fresh ActionOnlyNavDirections; navigation fails at runtime if the
     * action ID is missing from the current destination's graph.
     */
    fun actionFragmentSettingsToFragmentSettingsAbout(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_about)

    fun actionFragmentSettingsToFragmentSettingsTelecom(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_telecom)

    fun actionFragmentSettingsToFragmentSettingsAppPermissionsAndUsage(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_app_permissions_and_usage)
  }
}
