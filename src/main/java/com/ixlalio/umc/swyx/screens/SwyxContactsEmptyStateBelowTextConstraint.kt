/*
 * Places a child below the text reference with a sizeHuge top margin, and links both horizontal
 * edges to the parent's so the child is centred across the parent's width.
 */
package com.ixlalio.umc.swyx.screens

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import com.ixlalio.umca.compose.theme.DimensionResources

internal class SwyxContactsEmptyStateBelowTextConstraint(
    private val text: ConstrainedLayoutReference,
    private val dims: DimensionResources.Dimensions
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(text.bottom, margin = dims.sizeHuge)
        constrainAs.start.linkTo(constrainAs.parent.start)
        constrainAs.end.linkTo(constrainAs.parent.end)
    }
}
