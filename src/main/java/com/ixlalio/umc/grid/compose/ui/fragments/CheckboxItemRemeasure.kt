/*
 * Returns a callback that flips the remeasure flag, so that policies reading it measure again, and
 * marks the constraint set dirty.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

fun CheckboxItemRemeasure(
    remeasureRequesterState: MutableState<Boolean>,
    constraintSet: ConstraintSetForInlineDsl
): () -> Unit = {
    remeasureRequesterState.value = !remeasureRequesterState.value
    constraintSet.setKnownDirty(true)
}
