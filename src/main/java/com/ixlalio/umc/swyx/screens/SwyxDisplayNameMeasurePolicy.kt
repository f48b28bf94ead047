/*
 * Measures and places the display-name ConstraintLayout children by delegating to Measurer2 with
 * the inline constraint set and optimization level, and sizes the layout to what the measurer
 * reports.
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

class SwyxDisplayNameMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // The same map goes to performMeasure and performLayout, so the children measured in this
        // pass are the ones placed. A new map each pass keeps earlier results out.
        val layoutId = LinkedHashMap<Measurable, Placeable>()
        // State reads subscribe the measurement to content and remeasure changes
        contentTracker.value
        val size = measurer.performMeasure(
            constraints, layoutDirection, constraintSet, measurables,
            layoutId, optimizationLevel
        )
        remeasureRequesterState.value
        return layout(size.width, size.height) {
            measurer.performLayout(this, measurables, layoutId)
        }
    }
}
