/*
 * Builds a constraint block that pins a composable's end and bottom edges to the image's.
 */
package com.ixlalio.umc.swyx.screens

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

fun constrainToImage(image: ConstrainedLayoutReference): ConstrainScope.() -> Unit = {
    end.linkTo(image.end)
    bottom.linkTo(image.bottom)
}
