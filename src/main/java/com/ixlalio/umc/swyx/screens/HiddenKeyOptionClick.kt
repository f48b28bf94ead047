/*
 * Function object that always passes the repository's HIDDEN_KEY constant to the selection
 * callback when invoked.
 */
package com.ixlalio.umc.swyx.screens

import com.ixlalio.umc.swyx.repository.SwyxCallerIdRepository

internal class HiddenKeyOptionClick(
    private val onOptionSelected: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOptionSelected(SwyxCallerIdRepository.HIDDEN_KEY)
    }
}
