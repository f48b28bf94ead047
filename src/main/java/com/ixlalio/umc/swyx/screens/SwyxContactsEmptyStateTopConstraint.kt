/*
 * Pins a child to the parent's top edge with the sizeHuge margin and centres it horizontally.
 * Unlike the below-image and below-text constraints, it needs no sibling reference.
 */
package com.ixlalio.umc.swyx.screens

import androidx.constraintlayout.compose.ConstrainScope
import com.ixlalio.umca.compose.theme.DimensionResources

internal class SwyxContactsEmptyStateTopConstraint(private val dims: DimensionResources.Dimensions) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(constrainAs.parent.top, margin = dims.sizeHuge)
        constrainAs.start.linkTo(constrainAs.parent.start)
        constrainAs.end.linkTo(constrainAs.parent.end)
    }
}
