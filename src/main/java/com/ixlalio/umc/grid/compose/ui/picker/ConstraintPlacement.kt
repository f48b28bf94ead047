/*
 * Wraps a Measurer2 with the measured children and their placeables as a placement lambda, so the
 * layout's placement step is handed to performLayout.
 */
package com.ixlalio.umc.grid.compose.ui.picker

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

internal class ConstraintPlacement(
	private val measurer: Measurer2,
	private val measurables: List<Measurable>,
	private val placeableMap: Map<Measurable, Placeable>,
) : (Placeable.PlacementScope) -> Unit {
	override fun invoke(p1: Placeable.PlacementScope) {
		measurer.performLayout(p1, measurables, placeableMap)
	}
}
