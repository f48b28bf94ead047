/*
 * Builds a measure policy that hands measuring to the measurer, which fills placeableMap and
 * returns the layout size. Children are then placed with CheckboxItemPlacement using that same
 * map. Reading contentTracker and remeasureRequesterState inside the policy makes a change to
 * either state trigger a new measure.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2

fun constraintLayoutMeasurePolicy(
    contentTracker: MutableState<Unit>,
    measurer: Measurer2,
    constraintSet: ConstraintSetForInlineDsl,
    optimizationLevel: Int,
    remeasureRequesterState: MutableState<Boolean>
): MeasurePolicy = MeasurePolicy { measurables, constraints ->
    val placeableMap = mutableMapOf<Any, Placeable>()

    // Read so that content changes trigger a remeasure.
    contentTracker.value
    // The map filled here is read back during placement, and a new one is created for each measure
    // pass.
    val layoutSize = measurer.performMeasure(
        constraints,
        layoutDirection,
        constraintSet,
        measurables,
        placeableMap,
        optimizationLevel
    )
    // Read so that toggling this state triggers a remeasure.
    remeasureRequesterState.value
    return@MeasurePolicy layout(
        layoutSize.width,
        layoutSize.height,
        placementBlock = CheckboxItemPlacement(measurer, measurables, placeableMap)
    )
}
