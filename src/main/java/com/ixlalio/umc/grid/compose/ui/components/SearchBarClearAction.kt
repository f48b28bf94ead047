/*
 * Clears the search by sending an empty string to the query callback, then hides the soft keyboard
 * if a controller exists and drops focus.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

class SearchBarClearAction(
    private val onQueryChange: (String) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager
) : () -> Unit {
    override fun invoke() {
        performAction()
    }

    fun performAction() {
                onQueryChange("")
                keyboardController?.hide()
                focusManager.clearFocus()
    }
}
