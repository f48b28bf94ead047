/*
 * Function object that hands its stored internal number to the selection callback whenever
 * invoked.
 */
package com.ixlalio.umc.swyx.screens

internal class CallerIdOptionClick(
    private val onOptionSelected: (String) -> Unit,
    private val internalNumber: String,
) : () -> Unit {
    override fun invoke() {
        onOptionSelected(internalNumber)
    }
}
