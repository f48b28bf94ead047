/*
 * Follows the same flow as AlwaysValueNameResolver for ifNoReplyValue: it asks the fragment's
 * ContactListViewModel for a name and stores it in displayText.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel

internal class IfNoReplyValueNameResolver(private val fragment : ColigoSettingsForwardingFragment, private val ifNoReplyValue : String, private val displayText : androidx.compose.runtime.MutableState<String>) {
  
  fun resolve() {
    // The model is read when resolve runs, so the fragment's viewModel must be available by then.
    val model : ContactListViewModel = fragment.viewModel
    model.resolveContactName(ifNoReplyValue) {
      displayText.value = it
    }
  }
}
