/*
 * Builds NavDirections for the three navigation actions leaving the profile screen: edit profile,
 * settings and forwarding settings. None carries arguments, and the private constructor means
 * callers use only the companion functions.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

class SwyxProfileFragmentDirections private constructor() {
  companion object {
    /**
     * Each call returns a new ActionOnlyNavDirections holding just the action ID for navigate to
     * resolve.
     */
    fun actionFragmentProfileToFragmentEditProfile(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_profile_to_fragment_edit_profile)

    fun actionFragmentProfileToFragmentSettings(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_profile_to_fragment_settings)

    fun actionFragmentProfileToFragmentSwyxSettingsForwarding(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_profile_to_fragment_swyx_settings_forwarding)
  }
}
