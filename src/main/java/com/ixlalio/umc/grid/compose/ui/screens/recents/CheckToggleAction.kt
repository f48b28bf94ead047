/*
 * No-argument action that calls onCheck with the negation of checked, so true requests false.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

class CheckToggleAction(
    private val onCheck: (Boolean) -> Unit,
    private val checked: Boolean,
) : () -> Unit {
    override fun invoke() = onCheck(!checked)
}
