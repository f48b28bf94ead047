/*
 * Asks the fragment's ContactListViewModel for a name for alwaysValue and writes the answer into
 * Compose state, so readers of displayText recompose.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel

internal class AlwaysValueNameResolver(private val fragment : ColigoSettingsForwardingFragment, private val alwaysValue : String, private val displayText : androidx.compose.runtime.MutableState<String>) {
  
  fun resolve() {
    // fragment.viewModel is read when resolve runs, not at construction; displayText keeps its old
    // text until the callback fires.
    val model : ContactListViewModel = fragment.viewModel
    model.resolveContactName(alwaysValue) {
      displayText.value = it
    }
  }
}
