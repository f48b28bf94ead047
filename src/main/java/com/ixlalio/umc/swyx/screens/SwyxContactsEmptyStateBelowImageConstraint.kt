/*
 * Places a child below the image reference with a sizeLarge top margin, and links its start and
 * end to the parent's so ConstraintLayout centres it across the width.
 */
package com.ixlalio.umc.swyx.screens

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import com.ixlalio.umca.compose.theme.DimensionResources

internal class SwyxContactsEmptyStateBelowImageConstraint(
    private val image: ConstrainedLayoutReference,
    private val dims: DimensionResources.Dimensions
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(image.bottom, margin = dims.sizeLarge)
        constrainAs.start.linkTo(constrainAs.parent.start)
        constrainAs.end.linkTo(constrainAs.parent.end)
    }
}
