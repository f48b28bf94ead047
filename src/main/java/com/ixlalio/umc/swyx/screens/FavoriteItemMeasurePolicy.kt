/*
 * Measure policy for the favorite row's constraint layout. Measurer2 solves constraintSet against
 * the incoming constraints, layout direction and children at the given optimizationLevel, and the
 * size it returns becomes the reported width and height. Placement is deferred to
 * FavoriteItemPlacementLambda, which gets the same measurer, children and map, so it places
 * exactly what this pass measured.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2

@Suppress("FunctionName")
internal class FavoriteItemMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // A fresh map is created for each measure. performMeasure fills it, and only this pass's
        // placement block reads it.
        val placeableMap = mutableMapOf<Measurable, Placeable?>()
        // Reading the states ties this measurement to content and remeasure requests.
        contentTracker.value
        val layoutSize = measurer.performMeasure(
            constraints = constraints,
            layoutDirection = layoutDirection,
            constraintSet = constraintSet,
            measurables = measurables,
            placeableMap = placeableMap,
            optimizationLevel = optimizationLevel,
        )
        remeasureRequesterState.value
        return layout(
            width = layoutSize.width,
            height = layoutSize.height,
            placementBlock = FavoriteItemPlacementLambda(measurer, measurables, placeableMap),
        )
    }
}
