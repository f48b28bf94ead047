/*
 * Shared constraint block that anchors a composable to its parent's start edge and between its top
 * and bottom.
 */
package com.ixlalio.umc.swyx.screens

import androidx.constraintlayout.compose.ConstrainScope

private object LinkToParentEdges : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(parent.start)
            top.linkTo(parent.top)
            bottom.linkTo(parent.bottom)
        }
    }
}
