package com.ixlalio.umc.grid.compose.ui.components

/**
 * Small [Function0] used for lambda logic.
 * No-op action.
 */
class NickelTourNoOpAction3 : () -> Unit {
    override fun invoke() {
        performAction()
    }

    /**
     * Returns Unit with no side effects, so repeated invocations are harmless.
     */
    fun performAction() = Unit
}
