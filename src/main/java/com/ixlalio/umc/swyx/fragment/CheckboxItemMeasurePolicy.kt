/*
 * Measure policy that hands both measuring and placing to a Measurer2 driven by an inline-DSL
 * constraint set at the given optimization level. One placeables map is filled by performMeasure
 * and then read by performLayout in the same pass. Reading the content tracker and the remeasure
 * flag inside measure makes a change to either state request a new measurement.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2
import java.util.LinkedHashMap

private class CheckboxItemMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // A new map is made for each measure call; LinkedHashMap keeps the measurables in
        // insertion order.
        val placeables = LinkedHashMap<Measurable, Placeable>()
        // Read the states so that changes to them trigger a new measurement
        contentTracker.value
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            placeables,
            optimizationLevel
        )
        // This read is still inside measure, so flipping the flag invalidates this measurement.
        remeasureRequesterState.value
        // The reported size is whatever the measurer computed within the incoming constraints.
        return layout(size.width, size.height) {
            measurer.performLayout(this, measurables, placeables)
        }
    }
}
