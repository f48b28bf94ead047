/*
 * Constrains an item to sit after a checkbox's end edge and below a separate label reference.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

internal class CheckboxItemLabelLinks(private val checkBoxLayout : androidx.constraintlayout.compose.ConstrainedLayoutReference, private val labelLayout : androidx.constraintlayout.compose.ConstrainedLayoutReference) : (androidx.constraintlayout.compose.ConstrainScope) -> Unit {
  
  
  override fun invoke(scope: androidx.constraintlayout.compose.ConstrainScope) {
    scope.start.linkTo(this@CheckboxItemLabelLinks.checkBoxLayout.end)
    // The top follows the label's bottom, not the checkbox's top as in
    // CheckboxItemStartToCheckBox, so the item stacks under the label.
    scope.top.linkTo(this@CheckboxItemLabelLinks.labelLayout.bottom)
  }
}
