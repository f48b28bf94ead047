/*
 * Wraps a constraint layout's placement step as a lambda. It captures the measurer, the children
 * and their measured placeables, and hands all three to performLayout when placement runs.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

internal class SwyxContactsEmptyStateLayoutLambda(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: Map<Measurable, Placeable?>
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(scope: Placeable.PlacementScope) {
        measurer.performLayout(scope, measurables, placeableMap)
    }
}
