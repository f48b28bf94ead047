/*
 * Builds navigation actions without arguments from the settings screen to its sub-screens. Each
 * companion function wraps one action id in ActionOnlyNavDirections, so callers hand the result to
 * NavController.navigate with no Bundle.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

/**
 * The private constructor keeps the class from being instantiated, so all use goes through the
 * companion.
 */
class ColigoSettingsFragmentDirections private constructor() {
  companion object {
    /**
     * NavController.navigate throws when this action id is not reachable from the current
     * destination in the graph.
     */
    fun actionFragmentSettingsToFragmentSettingsAbout(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_about)

    fun actionFragmentSettingsToFragmentSettingsLinking(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_linking)

    fun actionFragmentSettingsToFragmentSettingsUsage(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_usage)

    fun actionFragmentSettingsToFragmentSettingsTimePlans(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_time_plans)

    /**
     * Carries no arguments, like every action in this class, so the target cannot require any.
     */
    fun actionFragmentSettingsToFragmentSettingsShomi(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_shomi)

    fun actionFragmentSettingsToFragmentSettingsAppPermissionsAndUsage(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_app_permissions_and_usage)

    fun actionFragmentSettingsToFragmentSettingsTelecom(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_telecom)

    fun actionFragmentSettingsToFragmentSettingsCallerId(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_settings_to_fragment_settings_caller_id)
  }
}
