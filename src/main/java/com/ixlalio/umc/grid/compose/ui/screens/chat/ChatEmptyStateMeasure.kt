/*
 * Supplies a placement lambda that hands the placement scope, the measurables and their placeable
 * map straight to the shared Measurer2's performLayout.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

internal class ChatEmptyStateMeasure(
	val measurer: Measurer2,
	val measurables: MutableList<Measurable>,
	val placeableMap: MutableMap<Measurable, Placeable?>,
) : (Placeable.PlacementScope) -> Unit {
	override fun invoke(scope: Placeable.PlacementScope) {
		measurer.performLayout(scope, measurables, placeableMap)
	}
}
