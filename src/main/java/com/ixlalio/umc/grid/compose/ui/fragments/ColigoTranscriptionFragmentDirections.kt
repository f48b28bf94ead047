/*
 * Builds the navigation action from the transcription screen to the summary editor. It bundles a
 * non-null summary and the isFromShomiChat flag.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvevik.vera.R

class ColigoTranscriptionFragmentDirections private constructor() {
  private data class ActionFragmentShomiDetailsToFragmentEditShomiSummary(
    val summary: String,
    val isFromShomiChat: Boolean
  ) : NavDirections {
    /**
     * navigate resolves this id from the current destination, so the graph must offer the action
     * there.
     */
    override val actionId: Int = R.id.action_fragment_shomi_details_to_fragment_edit_shomi_summary

    /**
     * The keys summary and isFromShomiChat must match the argument names the editor declares.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("summary", this.summary)
        result.putBoolean("isFromShomiChat", this.isFromShomiChat)
        return result
      }
  }

  companion object {
    fun actionFragmentShomiDetailsToFragmentEditShomiSummary(summary: String, isFromShomiChat: Boolean):
        NavDirections = ActionFragmentShomiDetailsToFragmentEditShomiSummary(summary, isFromShomiChat)
  }
}
