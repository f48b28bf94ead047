/*
 * Wraps a skip callback as a no-argument function; each invocation runs it once.
 */
package com.ixlalio.umc.grid.compose.ui.components

class NickelTourSkipAction(
    private val onSkip: () -> Unit
) : () -> Unit {
    override fun invoke() {
        performAction()
    }

    fun performAction() {
        onSkip()
    }
}
