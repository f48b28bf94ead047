package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2

internal class ConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<Boolean>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>
) : MeasurePolicy {

    /**
     * Measures a ConstraintLayout by asking the [Measurer2] to do the measurement
     * using the [Measurer2.performMeasure] call.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Filled by performMeasure and read again by performLayout in the placement block, so both
        // calls must share this map; a new one is made on every pass.
        val placeables = mutableMapOf<Measurable, Placeable>()
        // Read so that content changes trigger a new measurement.
        val contentTrackerValue = contentTracker.value
        // Measure the children and compute the size of the layout.
        val layoutSize = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            placeables,
            optimizationLevel
        )
        // Read so that remeasure requests trigger a new measurement.
        val needForRemeasureAtEnd = remeasureRequesterState.value

        // The layout size comes from the measurer rather than from the children directly;
        // placement runs later, inside the returned block.
        return layout(layoutSize.width, layoutSize.height) {
            // Places each child using the placeables recorded during measurement above.
            with(measurer) { performLayout(measurables, placeables) }
        }
    }

}
