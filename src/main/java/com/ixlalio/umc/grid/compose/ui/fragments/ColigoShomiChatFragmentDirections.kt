/*
 * Builds the typed navigation action from the Shomi chat screen to the summary editor. It carries
 * the summary text and a flag that marks the chat as where the edit started.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvevik.vera.R

class ColigoShomiChatFragmentDirections private constructor() {
  private data class ActionColigoShomiChatFragmentToEditSummaryFragment(
    val summary: String?,
    val isFromShomiChat: Boolean
  ) : NavDirections {
    override val actionId: Int = R.id.action_coligoShomiChatFragment_to_editSummaryFragment

    /**
     * Builds a new Bundle on every read. A null summary is stored under its key as a null string.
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
    fun actionColigoShomiChatFragmentToEditSummaryFragment(summary: String?, isFromShomiChat: Boolean): NavDirections =
        ActionColigoShomiChatFragmentToEditSummaryFragment(summary, isFromShomiChat)
  }
}
