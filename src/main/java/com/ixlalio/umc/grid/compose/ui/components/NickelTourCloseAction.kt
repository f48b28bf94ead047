package com.ixlalio.umc.grid.compose.ui.components

/**
 * Small [Function0] used for lambda logic.
 * Invokes the tour's close callback.
 */
class NickelTourCloseAction(
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        performAction()
    }

    /**
     * Calls onClose on every invocation, so repeated taps invoke it repeatedly.
     */
    fun performAction() {
        onClose()
    }
}
