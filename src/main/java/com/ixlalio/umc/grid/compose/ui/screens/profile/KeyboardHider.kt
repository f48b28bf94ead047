/*
 * Collector that hides the software keyboard on every emitted value and ignores the value itself;
 * with a null controller it does nothing.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

class KeyboardHider(
    private val keyboardController: SoftwareKeyboardController?
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        keyboardController?.hide()
    }
}
