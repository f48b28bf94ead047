/*
 * Wraps a click callback as a function object; invoke delegates through performAction.
 */
package com.ixlalio.umc.grid.compose.ui.components

/**
 * Invokes [onClick].
 */
class SettingsClickAction4(
    private val onClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        performAction()
    }

    fun performAction() {
        onClick()
    }
}
