/*
 * Pins a ConstraintLayout child to its parent's top-start corner; being an object, one instance
 * serves every caller.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.constraintlayout.compose.ConstrainScope

internal object CheckboxItemTopStartConstraint : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(constrainAs.parent.top);
        constrainAs.start.linkTo(constrainAs.parent.start);
    }
}
