/*
 * Supplies the dialpad screen's only navigation action, an argument-less NavDirections built from
 * the action_fragment_dialpad_to_fragment_reach_caller_id resource ID.
 */
package com.ixlalio.umc.umca.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

class UmcaDialpadFragmentDirections private constructor() {
    companion object {
        fun actionFragmentDialpadToFragmentReachCallerId(): NavDirections =
            ActionOnlyNavDirections(R.id.action_fragment_dialpad_to_fragment_reach_caller_id)
    }
}
