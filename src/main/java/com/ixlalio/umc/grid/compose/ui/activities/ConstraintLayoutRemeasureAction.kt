package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * Action that forces a new measurement of the ConstraintLayout content.
 */
internal class ConstraintLayoutRemeasureAction(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {

    /**
     * Toggles the remeasure state and marks the constraint set as dirty.
     */
    override fun invoke() {
        // Flipping the value, rather than setting it to true, makes every call a real state
        // change, so each invoke invalidates the measure pass that read it.
        remeasureRequesterState.value = !remeasureRequesterState.value
        constraintSet.setKnownDirty(true)
    }
}
