/*
 * Pins a composable to its parent's start and centers it vertically between parent top and bottom.
 */
package com.ixlalio.umc.swyx.screens

import androidx.constraintlayout.compose.ConstrainScope

val constrainToParent: ConstrainScope.() -> Unit = {
    start.linkTo(parent.start)
    top.linkTo(parent.top)
    bottom.linkTo(parent.bottom)
}
