/*
 * Callback that forces a relayout by flipping a boolean state read during measurement and by
 * flagging the constraint set as dirty.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

private class CheckboxItemRemeasureRequest(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        // Toggling guarantees a new value on every call, for example false to true to false.
        remeasureRequesterState.value = !remeasureRequesterState.value
        constraintSet.knownDirty = true
    }
}
