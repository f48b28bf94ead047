/*
 * Builds navigation actions from the Shomi details screen. One goes to the transcription screen
 * carrying a recent id, and one goes to the caller id screen with no arguments.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

class ColigoShomiDetailsFragmentDirections private constructor() {
  /**
   * recentId is non-null and becomes the only Bundle entry, stored under the key "recentId".
   */
  private data class ActionFragmentShomiDetailsToFragmentTranscription(
    val recentId: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_fragment_shomi_details_to_fragment_transcription

    /**
     * Built anew on each read, so a caller can change the returned Bundle without affecting later
     * navigations.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("recentId", this.recentId)
        return result
      }
  }

  companion object {
    fun actionFragmentShomiDetailsToFragmentTranscription(recentId: String): NavDirections =
        ActionFragmentShomiDetailsToFragmentTranscription(recentId)

    fun actionFragmentShomiDetailsToFragmentReachCallerId(): NavDirections =
        ActionOnlyNavDirections(R.id.action_fragment_shomi_details_to_fragment_reach_caller_id)
  }
}
