/*
 * Constrains an item beside a checkbox: its start meets the checkbox's end and its top aligns with
 * the checkbox's top, so both share a row.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

internal class CheckboxItemStartToCheckBox(private val checkBoxLayout : androidx.constraintlayout.compose.ConstrainedLayoutReference) : (androidx.constraintlayout.compose.ConstrainScope) -> Unit {
  
  
  override fun invoke(scope: androidx.constraintlayout.compose.ConstrainScope) {
    scope.start.linkTo(this@CheckboxItemStartToCheckBox.checkBoxLayout.end)
    scope.top.linkTo(this@CheckboxItemStartToCheckBox.checkBoxLayout.top)
  }
}
