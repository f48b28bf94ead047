/*
 * Constraint block that aligns a composable's end and bottom edges with the given image's, putting
 * it at the image's bottom-end corner.
 */
package com.ixlalio.umc.swyx.screens

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class LinkToImage(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            end.linkTo(image.end)
            bottom.linkTo(image.bottom)
        }
    }
}
