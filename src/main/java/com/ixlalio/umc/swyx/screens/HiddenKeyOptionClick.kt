package com.ixlalio.umc.swyx.screens

/**
 * Click handler for the hidden-key option; it never passes a number.
 */
internal class HiddenKeyOptionClick(
    private val onOptionSelected: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Always sends the fixed "hidden_key" value to the callback.
        onOptionSelected("hidden_key")
    }
}
