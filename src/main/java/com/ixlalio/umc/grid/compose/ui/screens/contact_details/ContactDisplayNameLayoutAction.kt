/*
 * Wraps one Measurer2.performLayout call as a placement lambda, so the measurer places the given
 * measurables with their already measured placeables whenever the layout runs this lambda.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

class ContactDisplayNameLayoutAction(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: Map<Measurable, Placeable>
    ) : (Placeable.PlacementScope) -> Unit {
        override fun invoke(scope: Placeable.PlacementScope) {
            measurer.performLayout(
                scope,
                measurables,
                placeableMap
            )
        }
    }
