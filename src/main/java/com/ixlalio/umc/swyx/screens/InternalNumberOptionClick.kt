/*
 * Function object that passes its stored internal number to the selection callback on each
 * invocation.
 */
package com.ixlalio.umc.swyx.screens

internal class InternalNumberOptionClick(
    private val onOptionSelected: (String) -> Unit,
    private val internalNumber: String,
) : () -> Unit {
    override fun invoke() {
        onOptionSelected(internalNumber)
    }
}
