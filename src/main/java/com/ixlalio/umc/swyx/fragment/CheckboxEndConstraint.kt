/*
 * Places a ConstraintLayout child beside the given checkbox reference: its start follows the
 * checkbox end and its top lines up with the checkbox top.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class CheckboxEndConstraint(private final val checkBoxLayout: ConstrainedLayoutReference) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.start.linkTo(this.checkBoxLayout.end);
        constrainAs.top.linkTo(this.checkBoxLayout.top);
    }
}
