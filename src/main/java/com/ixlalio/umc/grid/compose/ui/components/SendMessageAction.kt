/*
 * Click handler that, when enabled, sends the current text and then clears the field.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.runtime.MutableState

internal class SendMessageAction(
    private val enabled: Boolean,
    private val onSendClick: (String) -> Unit,
    private val text: MutableState<String>
) : Function0<Unit> {
    @Override
    override operator fun invoke() {
        if (enabled) {
            onSendClick(text.value)
            // Reset only after onSendClick has received the old value.
            text.value = ""
        }
    }
}
