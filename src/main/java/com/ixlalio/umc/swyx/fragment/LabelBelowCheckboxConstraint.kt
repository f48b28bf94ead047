/*
 * Places a ConstraintLayout child with its start at the checkbox end and its top at the label's
 * bottom, so it sits after the checkbox and beneath the label.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class LabelBelowCheckboxConstraint(private final val checkBoxLayout: ConstrainedLayoutReference, private final val labelLayout: ConstrainedLayoutReference) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.start.linkTo(this.checkBoxLayout.end);
        constrainAs.top.linkTo(this.labelLayout.bottom);
    }
}
