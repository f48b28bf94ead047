/*
 * Builds the navigation actions that lead from the profile screen to edit profile, caller ID,
 * reach status, forwarding, settings and queues. Each factory wraps one action id in an
 * ActionOnlyNavDirections, which carries no arguments, so navigating with it passes an empty
 * bundle.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galvevik.vera.R

/**
 * The constructor is private, so callers reach the actions only through the companion functions.
 */
class ColigoProfileFragmentDirections private constructor() {
  companion object {
    fun actionFragmentProfileToFragmentEditProfile(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_profile_to_fragment_edit_profile)

    fun actionFragmentProfileToFragmentSettingsCallerId(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_profile_to_fragment_settings_caller_id)

    fun actionFragmentProfileToFragmentReachStatus(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_profile_to_fragment_reach_status)

    fun actionFragmentProfileToFragmentSettingsForwarding(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_profile_to_fragment_settings_forwarding)

    fun actionFragmentProfileToFragmentSettings(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_profile_to_fragment_settings)

    fun actionFragmentProfileToFragmentQueues(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_profile_to_fragment_queues)
  }
}
