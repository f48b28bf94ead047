/*
 * Remeasure request. Flipping the boolean changes its value on every call, so any measure that
 * read it is invalidated, and the constraint set is also flagged as knownDirty.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

@Suppress("FunctionName")
internal class FavoriteItemRemeasureLambda(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : Function0<Unit> {
    override fun invoke() {
        remeasureRequesterState.value = !remeasureRequesterState.value
        constraintSet.knownDirty = true
    }
}
