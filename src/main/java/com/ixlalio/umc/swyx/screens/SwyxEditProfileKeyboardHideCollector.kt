/*
 * Hides the software keyboard on every value it receives, whatever that value is. When the
 * controller is null, each emission does nothing.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

internal class SwyxEditProfileKeyboardHideCollector(private val keyboardController: SoftwareKeyboardController?) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        keyboardController?.hide()
    }
}
