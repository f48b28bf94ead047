/*
 * Builds the placement block in which the measurer positions children from the placeables that
 * measurement stored in placeableMap.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

fun CheckboxItemPlacement(
    measurer: Measurer2,
    measurables: List<Measurable>,
    placeableMap: MutableMap<Any, Placeable>
): Placeable.PlacementScope.() -> Unit = {
    measurer.performLayout(this, measurables, placeableMap)
}
