package com.ixlalio.umc.grid.compose.ui.components

/**
 * Small [Function0] used for lambda logic.
 * No-op action.
 */
class NickelTourNoOpAction1 : () -> Unit {
    override fun invoke() {
        performAction()
    }

    /**
     * Does nothing, so invoking this action any number of times has no effect.
     */
    fun performAction() = Unit
}
